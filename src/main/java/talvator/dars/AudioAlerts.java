/*
 * Reads the audio trigger preference on every call and beeps only when it matches the event.
 * Breach alerts sound in breach mode and detection alerts in detection mode, while off, a missing
 * value or any other string stays silent. Both public methods share one private beep path.
 */
package talvator.dars;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/** Plays a tone on detection or breach events, depending on the audio trigger preference. */
public final class AudioAlerts {

    public static final String MODE_OFF = "off";
    public static final String MODE_DETECTION = "detection";
    public static final String MODE_BREACH = "breach";

    private AudioAlerts() {}

    /** Play a one-second tone on the alarm stream. */
    private static void beep() {
        try {
            // 100 is the top of ToneGenerator's 0-100 volume range. A constructor failure falls
            // into the catch, so an alert never throws to its caller.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
            // Release is posted on the main looper 1500 ms out, after the 1000 ms tone has ended,
            // so the generator is freed without cutting the tone short.
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 1500);
        } catch (Exception ignored) {
        }
    }

    private static String getAudioMode(Context ctx) {
        // An unset key reads as MODE_OFF, so alerts stay silent until a mode is chosen.
        return PluginPrefs.getPrefs(ctx).getString(PluginPrefs.KEY_AUDIO_TRIGGER, MODE_OFF);
    }

    /** Play alert when an airspace breach is detected, if breach mode is active. */
    public static void playBreachAlert(Context ctx) {
        if (MODE_BREACH.equals(getAudioMode(ctx))) beep();
    }

    /** Play alert when a RID detection occurs, if detection mode is active. */
    public static void playDetectionAlert(Context ctx) {
        if (MODE_DETECTION.equals(getAudioMode(ctx))) beep();
    }
}
