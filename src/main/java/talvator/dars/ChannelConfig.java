/*
 * Holds one named 16-byte key and moves it between user-typed fields, a single-slot private
 * SharedPreferences file and a DARSCH share string. Every input path runs its text through
 * parseHex and returns null, rather than throwing, unless the result is exactly 16 bytes. Output
 * paths write the key through toHex as 32 lowercase hex digits, so a saved or shared channel with
 * a non-empty name parses back to the same name and key.
 */
package talvator.dars;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * DARS custom-channel credential holder + persistence + share-string helpers.
 *
 * <p>A custom channel is a user-defined name with a 16-byte key, stored in
 * SharedPreferences.
 *
 * <p>Share-string format:
 * <pre>DARSCH:Channel Name:&lt;32 hex digits&gt;</pre>
 *
 * <p>One channel per device (SharedPreferences single-slot).
 */
public final class ChannelConfig {

    private static final String PREFS_NAME = "dars_custom_channel";
    private static final String KEY_NAME    = "name";
    private static final String KEY_HEX     = "key_hex";

    private static final String SHARE_PREFIX = "DARSCH:";

    private final String name;
    /**
     * getKey returns this same array, so a caller that changes its bytes changes this config.
     */
    private final byte[] key;

    private ChannelConfig(String name, byte[] key) {
        this.name = name;
        this.key  = key;
    }

    public String getName() { return name; }
    public byte[] getKey()  { return key;  }

    public String getKeyHex() { return toHex(key); }

    // -------------------------------------------------------------------------
    // Construction from user input
    // -------------------------------------------------------------------------

    /**
     * Build a pending config from user-transcribed fields. Caller decides
     * whether or not to call {@link #save(Context)}.
     *
     * @return null if name is empty or key is not valid 32-char hex.
     */
    public static ChannelConfig create(String name, String keyHex) {
        if (name == null || keyHex == null) return null;
        name = name.trim();
        // Whitespace inside the hex is ignored, so digits pasted in spaced groups still parse; the
        // name is trimmed before the empty check, so "   " is rejected.
        byte[] key = parseHex(keyHex);
        if (name.isEmpty() || key == null) return null;
        // Exactly 32 hex digits are required: 30 digits decode to 15 bytes and fail here, and 33
        // fail parseHex's even-length check.
        if (key.length != 16) return null;
        return new ChannelConfig(name, key);
    }

    public static ChannelConfig generate(String name) {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        // The name must be non-null; it is trimmed but, unlike in create, not checked for
        // emptiness.
        return new ChannelConfig(name.trim(), key);
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    public static ChannelConfig load(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        String name = prefs.getString(KEY_NAME, null);
        String hex  = prefs.getString(KEY_HEX,  null);
        // If either value is missing, the result is null rather than a partial config.
        if (name == null || hex == null) return null;
        byte[] key = parseHex(hex);
        if (key == null || key.length != 16) return null;
        return new ChannelConfig(name, key);
    }

    public void save(Context ctx) {
        // Both fields go into the one preferences file and replace any earlier channel; apply
        // writes them to disk in the background.
        prefs(ctx).edit()
                .putString(KEY_NAME, name)
                .putString(KEY_HEX,  toHex(key))
                .apply();
    }

    // -------------------------------------------------------------------------
    // Share-string codec
    // -------------------------------------------------------------------------

    /** Returns {@code DARSCH:name:hexkey}. */
    public String toShareString() {
        // The name is written unchanged, and a name that contains colons still parses back because
        // parsing splits on the last colon.
        return SHARE_PREFIX + name + ":" + toHex(key);
    }

    /**
     * Parse a share-string back into a ChannelConfig. Returns null if the
     * input is malformed.
     */
    public static ChannelConfig parseShareString(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        // The prefix test is case-sensitive, and trim removes only the outer whitespace, so spaces
        // inside the body stay part of the name.
        if (!raw.startsWith(SHARE_PREFIX)) return null;
        String body = raw.substring(SHARE_PREFIX.length());
        // split on LAST colon so channel names containing colons still work
        int sep = body.lastIndexOf(':');
        if (sep < 0) return null;
        // Example: "DARSCH:Ops:North:" followed by 32 hex digits yields the name "Ops:North"; a
        // body with no colon returns null.
        String name = body.substring(0, sep);
        String hex  = body.substring(sep + 1);
        byte[] key  = parseHex(hex);
        if (name.isEmpty() || key == null || key.length != 16) return null;
        return new ChannelConfig(name, key);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static SharedPreferences prefs(Context ctx) {
        // Every read and write uses the same private file name, so load sees what save wrote.
        return PluginPrefs.resolveMapContext(ctx).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static byte[] parseHex(String s) {
        // The input must be non-null; all whitespace is stripped, and an empty or odd-length
        // result returns null.
        s = s.replaceAll("\\s", "");
        if (s.isEmpty() || (s.length() % 2) != 0) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            try {
                // Each pair of digits becomes one byte, in either letter case: "0aFF" gives 0x0A
                // and (byte) 0xFF, which is -1.
                out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Formatting a byte with %02x gives two unsigned lowercase digits, so -1 becomes "ff".
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
