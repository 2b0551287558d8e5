/*
 * Checks that MarkerIcons renders a 64-pixel PNG with the ring and centre in the two colours
 * passed in and transparent corners. It also checks that asking again with the same arguments
 * returns the very same byte array. The Robolectric native graphics mode makes BitmapFactory
 * decode real pixels, so single pixels can be read back.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkerIconsTest {

    @Test
    public void diamondIconIsDrawnInTheAffiliationColoursAndCached() {
        // Two different affiliations are used so that a ring pixel and a centre pixel can be told
        // apart.
        int ring = MarkerIcons.affiliationColor(Affiliation.HOSTILE);
        int centre = MarkerIcons.affiliationColor(Affiliation.UNKNOWN);
        byte[] png = MarkerIcons.getIconBytes(false, 64, ring, centre);

        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(64, icon.getWidth());
        assertEquals(ring, icon.getPixel(6, 32));      // the ring, 12.8 units left of the centre
        assertEquals(centre, icon.getPixel(32, 24));   // inside the arrowhead
        assertEquals(0, icon.getPixel(0, 0));          // transparent corner
        // assertSame checks object identity, not equal contents, so this passes only when the
        // earlier array is handed back.
        assertSame(png, MarkerIcons.getIconBytes(false, 64, ring, centre));
    }
}
