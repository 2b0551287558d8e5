/*
 * Draws two marker icon styles on Android bitmaps. All coordinates sit on a 32-unit design grid
 * that is multiplied by size/32, so every pixel size keeps the same proportions. getIconBytes
 * picks the drawer, compresses the bitmap to PNG, recycles it, and memoizes the bytes in a
 * process-wide concurrent map keyed by shape, size and both colors. affiliationColor and
 * affiliationCode map an Affiliation to an ARGB color and a one-letter code for callers choosing
 * icons. Each drawing helper creates a fresh anti-aliased Paint per call.
 */
package talvator.dars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marker icons drawn on a 32-unit grid and cached as PNG bytes: a diamond icon and a semicircle icon.
 */
public final class MarkerIcons {

    /**
     * The colors are ARGB ints. An alpha byte of FF is fully opaque, while the halo's EB alpha
     * leaves it slightly translucent.
     */
    public static final int FRIENDLY_COLOR = 0xFF2196F3;
    public static final int HOSTILE_COLOR = 0xFFF44336;
    public static final int UNKNOWN_COLOR = 0xFFFFC107;
    private static final int HALO_COLOR = 0xEB262A2E;
    private static final int DARK_OUTLINE_COLOR = 0xFF101010;

    /**
     * Entries are never removed in this class, so each distinct shape, size and color key stays
     * cached for the life of the process.
     */
    private static final Map<String, byte[]> ICON_CACHE = new ConcurrentHashMap<>();

    private MarkerIcons() {
    }

    /**
     * @param affiliation friendly, unknown, or hostile
     * @return ARGB color
     */
    public static int affiliationColor(Affiliation affiliation) {
        // Any value other than HOSTILE or FRIENDLY, including null, falls through to the unknown
        // color.
        if (affiliation == Affiliation.HOSTILE) return HOSTILE_COLOR;
        if (affiliation == Affiliation.FRIENDLY) return FRIENDLY_COLOR;
        return UNKNOWN_COLOR;
    }

    /** Short affiliation code: h = hostile, f = friendly, u = any other */
    public static String affiliationCode(Affiliation affiliation) {
        if (affiliation == Affiliation.HOSTILE) return "h";
        if (affiliation == Affiliation.FRIENDLY) return "f";
        return "u";
    }

    public static byte[] getIconBytes(boolean semicircle, int size, int ringColor, int centerColor) {
        // Integer.toHexString prints negative ARGB ints as eight lowercase digits. A diamond of
        // size 64 with ring 0xFF2196F3 and center 0xFFFFC107 gets the key "d64:ff2196f3:ffffc107".
        String key = (semicircle ? "p" : "d") + size + ":" + Integer.toHexString(ringColor) + ":"
                + Integer.toHexString(centerColor);
        // Get-then-put is not atomic. Two threads missing together both render the icon, and the
        // later put replaces the entry with identical bytes.
        byte[] cached = ICON_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        Bitmap bitmap;
        if (semicircle) {
            bitmap = createSemicircleIcon(size, ringColor, centerColor);
        } else {
            bitmap = createDiamondIcon(size, ringColor, centerColor);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // Recycling must follow compress, because compress reads the pixels. The bitmap is not
        // used after this point, so its pixel memory can be freed.
        bitmap.recycle();
        byte[] out = stream.toByteArray();
        ICON_CACHE.put(key, out);
        return out;
    }

    public static Bitmap createDiamondIcon(int size, int ringColor, int centerColor) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // For size 64 the unit is 2.0, placing the center at pixel (32, 32).
        float unit = size / 32.0f;
        float cx = 16.0f * unit;
        float cy = 16.0f * unit;

        // Layers are painted back to front. The dark disk of radius 15.2 peeks out 1.3 units
        // beyond the halo of radius 13.9, and the colored ring is stroked over the halo.
        drawFilledCircle(canvas, unit, 16.0f, 16.0f, 15.2f, DARK_OUTLINE_COLOR);
        drawFilledCircle(canvas, unit, 16.0f, 16.0f, 13.9f, HALO_COLOR);
        drawStrokedCircle(canvas, unit, 16.0f, 16.0f, 12.8f, 2.4f, ringColor);

        float[][] armEnds = new float[4][2];
        // Angles run clockwise from straight up. For 45 degrees, endX = 7·sin45 + 16 ≈ 20.95
        // and endY = 16 − 7·cos45 ≈ 11.05, giving the upper-right arm end.
        int[] angles = {45, 135, 225, 315};
        for (int i = 0; i < 4; i++) {
            double radians = Math.toRadians(angles[i]);
            float endX = (float) (7.0 * Math.sin(radians)) + 16.0f;
            float endY = 16.0f - (float) (7.0 * Math.cos(radians));
            armEnds[i][0] = endX;
            armEnds[i][1] = endY;
        }

        // Arms are drawn before the end circles, so each circle covers its arm's tip.
        Paint armPaint = createStrokePaint(0xFFFFFFFF, 1.5f * unit);
        for (float[] armEnd : armEnds) {
            canvas.drawLine(cx, cy, armEnd[0] * unit, armEnd[1] * unit, armPaint);
        }

        for (float[] armEnd : armEnds) {
            drawFilledCircle(canvas, unit, armEnd[0], armEnd[1], 3.0f, centerColor);
            drawStrokedCircle(canvas, unit, armEnd[0], armEnd[1], 2.6f, 0.8f, 0xFFFFFFFF);
        }

        // The lower vertex is pulled up to y 16.8, between the top at 3.6 and the side points at
        // 19.6. The outline therefore reads as an upward arrowhead painted over the arms.
        Path diamond = new Path();
        diamond.moveTo(cx, 3.6f * unit);
        diamond.lineTo(21.2f * unit, 19.6f * unit);
        diamond.lineTo(cx, 16.8f * unit);
        diamond.lineTo(10.8f * unit, 19.6f * unit);
        diamond.close();
        canvas.drawPath(diamond, createFillPaint(centerColor));

        Paint diamondStroke = createStrokePaint(0xFFFFFFFF, 1.0f * unit);
        // A round join keeps the sharp top vertex from producing a long mitered spike at this
        // stroke width.
        diamondStroke.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(diamond, diamondStroke);

        return bitmap;
    }

    public static Bitmap createSemicircleIcon(int size, int ringColor, int centerColor) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float unit = size / 32.0f;

        // Unlike the diamond style, the inner disk is filled with centerColor rather than the halo
        // color.
        drawFilledCircle(canvas, unit, 16.0f, 16.0f, 13.0f, DARK_OUTLINE_COLOR);
        drawFilledCircle(canvas, unit, 16.0f, 16.0f, 11.6f, centerColor);
        drawStrokedCircle(canvas, unit, 16.0f, 16.0f, 11.3f, 2.0f, ringColor);

        // The box is 12.8 units square and centered at (16, 22.8). A start of 180° and sweep of
        // 180° with useCenter true fill its upper half-disk from y 16.4 down to the flat edge at
        // 22.8.
        RectF pennant = new RectF(9.6f * unit, 16.4f * unit, 22.4f * unit, 29.2f * unit);
        canvas.drawArc(pennant, 180.0f, 180.0f, true, createFillPaint(0xFFFFFFFF));
        // The same arc is stroked after the fill, so the dark outline sits on top of the white
        // shape.
        canvas.drawArc(pennant, 180.0f, 180.0f, true, createStrokePaint(DARK_OUTLINE_COLOR, 0.6f * unit));

        // A small white circle sits above the half-disk's flat edge, centered at y 12.2.
        drawFilledCircle(canvas, unit, 16.0f, 12.2f, 3.4f, 0xFFFFFFFF);
        drawStrokedCircle(canvas, unit, 16.0f, 12.2f, 3.1f, 0.6f, DARK_OUTLINE_COLOR);

        // The line is drawn twice, wide dark and then narrow white, with round caps. The result is
        // a white line with a dark border from (19.6, 9.6) up to (22.6, 5.6), ending in an
        // outlined dot.
        Paint arm = createStrokePaint(DARK_OUTLINE_COLOR, 1.4f * unit);
        arm.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(19.6f * unit, 9.6f * unit, 22.6f * unit, 5.6f * unit, arm);
        Paint armWhite = createStrokePaint(0xFFFFFFFF, 0.7f * unit);
        armWhite.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(19.6f * unit, 9.6f * unit, 22.6f * unit, 5.6f * unit, armWhite);
        drawFilledCircle(canvas, unit, 22.6f, 5.6f, 1.0f, 0xFFFFFFFF);
        drawStrokedCircle(canvas, unit, 22.6f, 5.6f, 0.8f, 0.4f, DARK_OUTLINE_COLOR);

        return bitmap;
    }

    /**
     * Grid coordinates and radius are multiplied by unit here, so callers pass 32-grid values, not
     * pixels.
     */
    private static void drawFilledCircle(Canvas canvas, float unit, float cx, float cy, float radius, int color) {
        canvas.drawCircle(cx * unit, cy * unit, radius * unit, createFillPaint(color));
    }

    private static void drawStrokedCircle(Canvas canvas, float unit, float cx, float cy, float radius,
                                          float strokeWidth, int color) {
        canvas.drawCircle(cx * unit, cy * unit, radius * unit, createStrokePaint(color, strokeWidth * unit));
    }

    private static Paint createFillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    private static Paint createStrokePaint(int color, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }
}
