/*
 * Team labels over CoT: a label saved here goes out as a t-x-dars-label event, and a label event
 * received from the team is applied only when it is newer than the label held.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;

import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.comms.CommsMapComponent;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelCotSyncTest {

    @After
    public void tearDown() {
        // Receiver registration goes through static calls, so it is undone after each test and the
        // next test starts with no receiver registered.
        LabelCotSync.unregisterReceiver();
    }

    /**
     * Builds a received label event from XML text with the values inserted verbatim into
     * attributes, so callers pass serials and labels without quotes or angle brackets.
     */
    private static CotEvent labelEvent(String serial, String label, int color, long ts) {
        return CotEvent.parse("<event version=\"2.0\" uid=\"dars-label-x\" type=\"t-x-dars-label\""
                + " how=\"h-g-i-g-o\"><point lat=\"0\" lon=\"0\" hae=\"0\" ce=\"9999999\" le=\"9999999\"/>"
                + "<detail><dars_label serial=\"" + serial + "\" label=\"" + label + "\" label_color=\""
                + color + "\" label_ts=\"" + ts + "\"/></detail></event>");
    }

    @Test
    public void savedLabelIsSentAsLabelEvent() {
        PluginBootstrap.initialize(RuntimeEnvironment.getApplication());
        // The label is padded with spaces so that the test can check saving trims it; the event
        // must carry "Blue Fox".
        LabelCotSync.saveLabel("SN-SEND-1", "  Blue Fox ", 6);

        // The newest recorded event is taken as the one the save produced.
        List<CotEvent> sent = CotMapComponent.h().getEvents();
        CotEvent event = sent.get(sent.size() - 1);
        assertEquals("t-x-dars-label", event.getType());
        CotDetail label = event.getDetail().getFirstChildByName(0, "dars_label");
        assertEquals("SN-SEND-1", label.getAttribute("serial"));
        assertEquals("Blue Fox", label.getAttribute("label"));
        assertEquals("6", label.getAttribute("label_color"));
        // Saving also applies the label locally: colour index 6 must map to entry 6 of
        // CallsignFormatter.COLORS.
        assertEquals(CallsignFormatter.COLORS[6], CallsignFormatter.labelColor("SN-SEND-1"));
    }

    @Test
    public void receivedLabelIsAppliedOnlyWhenNewer() {
        LabelCotSync.registerReceiver();
        // The timestamps run 2000, then 1000, then 3000: the first event applies, the older second
        // one is ignored, and the third is the newest and applies.
        CommsMapComponent.c().onCotEventReceived(labelEvent("SN-RECV-1", "Alpha", 2, 2000L), null);
        assertEquals("Alpha", CallsignFormatter.getTeamLabel("SN-RECV-1").label);
        // With a label set, the callsign is the label, a middle dot, then the given name.
        assertEquals("Alpha \u00b7 DJI", CallsignFormatter.formatCallsign("SN-RECV-1", "DJI"));

        CommsMapComponent.c().onCotEventReceived(labelEvent("SN-RECV-1", "Older", 3, 1000L), null);
        assertEquals("Alpha", CallsignFormatter.getTeamLabel("SN-RECV-1").label);

        // A cleared label sent with a newer time clears it here too.
        CommsMapComponent.c().onCotEventReceived(labelEvent("SN-RECV-1", "", 0, 3000L), null);
        assertEquals("", CallsignFormatter.getTeamLabel("SN-RECV-1").label);
        // With the label empty, the callsign falls back to the plain name and the colour index
        // reads 0.
        assertEquals("DJI", CallsignFormatter.formatCallsign("SN-RECV-1", "DJI"));
        assertEquals(0, CallsignFormatter.labelColor("SN-RECV-1"));
    }
}
