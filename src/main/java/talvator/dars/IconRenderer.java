/*
 * Produces PNG bytes for map marker icons in one of four modes. Default and active modes are
 * handed to MarkerIcons with a fill and an outline colour. Every other mode is drawn here on an
 * 88-pixel ARGB canvas, compressed to PNG and stored in a static map keyed by mode and colour, so
 * later requests for the same pair reuse the stored bytes. toHexRgb and parseColor convert between
 * colour ints and six-digit hex text.
 */
package talvator.dars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders the direction-arrow marker icon and circle markers as PNG byte arrays.
 */
final class IconRenderer {

    // Mode constants — call sites pass these to getIconBytes
    static final int MODE_DEFAULT   = 0;
    static final int MODE_ACTIVE    = 1;
    static final int MODE_CIRCLE    = 2;
    static final int MODE_SECONDARY = 3;

    static final int COLOR_AMBER = 0xFFFFC107;
    static final int COLOR_RED   = 0xFFF44336;
    static final int COLOR_BLUE  = 0xFF2196F3;
    static final int COLOR_GREEN = 0xFF4CAF50;

    private IconRenderer() {}

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    static byte[] getIconBytes(int mode, int color, int secondaryColor) {
        // These two modes bypass the cache, and MODE_ACTIVE reaches MarkerIcons as the boolean
        // argument.
        if (mode == MODE_DEFAULT || mode == MODE_ACTIVE) {
            int fill    = color;
            // A secondaryColor of 0 counts as none, so the outline falls back to the fill colour.
            int outline = (secondaryColor != 0) ? secondaryColor : color;
            return MarkerIcons.getIconBytes(mode == MODE_ACTIVE, ICON_SIZE, fill, outline);
        }

        // Other modes are drawn here and cached by mode and colour.
        String key = mode + ":" + Integer.toHexString(color);
        // The key leaves out secondaryColor, which these modes ignore; an amber circle is keyed
        // "2:ffffc107". Two threads that miss at once may both draw, and the later put replaces
        // the entry with equal bytes.
        byte[] cached = iconCache.get(key);
        if (cached != null) return cached;

        // Every mode other than circle, including MODE_SECONDARY and unknown values, gets the
        // arrow drawing.
        Bitmap bmp = (mode == MODE_CIRCLE) ? createCircleBitmap(color) : createArrowBitmap(color);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // The bitmap is recycled as soon as its PNG bytes exist, because only the bytes are cached
        // and returned.
        bmp.recycle();
        byte[] bytes = baos.toByteArray();
        iconCache.put(key, bytes);
        return bytes;
    }

    /** Format an AARRGGBB color int as an uppercase hex string (RRGGBB). */
    static String toHexRgb(int color) {
        // The alpha byte is masked off, so 0xFFFFC107 gives "FFC107" and 0x80000000 gives
        // "000000".
        return String.format("%06X", color & 0x00FFFFFF);
    }

    /** Parse a 6-char hex RRGGBB string into an AARRGGBB color int. Returns amber on bad input. */
    static int parseColor(String hex) {
        // Only exactly six characters are accepted, so "#FFC107" or a three-digit form falls back
        // to amber.
        if (hex == null || hex.length() != 6) return COLOR_AMBER;
        try {
            int rgb = Integer.parseInt(hex, 16);
            // Alpha is forced to opaque: "2196F3" yields 0xFF2196F3.
            return 0xFF000000 | rgb;
        } catch (NumberFormatException e) {
            return COLOR_AMBER;
        }
    }

    // -----------------------------------------------------------------------
    // Internal — icon cache
    // -----------------------------------------------------------------------

    private static final Map<String, byte[]> iconCache = new ConcurrentHashMap<>();

    /**
     * All drawing coordinates below use this 88 by 88 grid, with x = 44 as the centre line.
     */
    private static final int ICON_SIZE = 88;

    // -----------------------------------------------------------------------
    // Bitmap drawing helpers
    // -----------------------------------------------------------------------

    /**
     * Draws the direction-arrow marker icon: a white rounded outline under a
     * fill in the given colour.
     */
    private static Bitmap createArrowBitmap(int fillColor) {
        Bitmap bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        // The outline is mirrored about x = 44; for example, the wing tips at x 77 and x 11 both
        // sit 33 from the centre.
        Path arrow = new Path();
        arrow.moveTo(44f, 8.25f);
        arrow.lineTo(49.5f, 33f);
        arrow.lineTo(77f, 49.5f);
        arrow.lineTo(77f, 55f);
        arrow.lineTo(49.5f, 48.125f);
        arrow.lineTo(48.125f, 66f);
        arrow.lineTo(57.75f, 74.25f);
        arrow.lineTo(57.75f, 78.375f);
        arrow.lineTo(44f, 74.25f);
        arrow.lineTo(30.25f, 78.375f);
        arrow.lineTo(30.25f, 74.25f);
        arrow.lineTo(39.875f, 66f);
        arrow.lineTo(38.5f, 48.125f);
        arrow.lineTo(11f, 55f);
        arrow.lineTo(11f, 49.5f);
        arrow.lineTo(38.5f, 33f);
        arrow.close();

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeWidth(8.25f);
        stroke.setColor(0xFFFFFFFF);
        // The stroke is centred on the path and drawn first, so the fill painted over it hides its
        // inner half and leaves about 4.1 px of white outside the arrow.
        c.drawPath(arrow, stroke);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(fillColor);
        c.drawPath(arrow, fill);

        return bmp;
    }

    /**
     * Draws a circle marker: a white border around a disc in the given colour,
     * with a white dot above a white half-disc inside.
     */
    private static Bitmap createCircleBitmap(int fillColor) {
        Bitmap bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);

        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(0xFFFFFFFF);
        // The coloured disc drawn next has a radius 4.4 px smaller, leaving a white ring of that
        // width.
        c.drawCircle(44f, 44f, 36.08f, white);                      // white outer border

        Paint colorFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        colorFill.setColor(fillColor);
        c.drawCircle(44f, 44f, 31.68f, colorFill);                  // color inner fill

        Paint whiteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteFill.setColor(0xFFFFFFFF);
        c.drawCircle(44f, 33.8624f, 7.6032f, whiteFill);            // white dot

        Path halfDisc = new Path();
        // With start 180 and sweep 180, the arc runs clockwise from the left edge over the top to
        // the right edge, and close() adds a straight base across the oval's middle. This forms a
        // dome whose top, at about y 43.4, stays below the dot's bottom at about y 41.5.
        halfDisc.addArc(28.7936f, 43.3664f, 59.206398f, 72.512f, 180f, 180f);
        halfDisc.close();
        c.drawPath(halfDisc, whiteFill);                            // white half-disc

        return bmp;
    }
}
