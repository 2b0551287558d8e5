/*
 * The live list header's icon buttons: a small bordered square that draws its glyph on a Canvas in
 * the palette's green, and the three glyphs it is given (quick actions, history, settings). Each
 * glyph is drawn from lines and circles scaled to the canvas, with the stroke width the button
 * passes in.
 */
package talvator.dars

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * A 32 dp rounded square with a green border; the whole square is the click area. icon draws the
 * glyph on an 18 dp canvas with the tint and a 1.6 dp stroke in pixels.
 */
@Composable
fun DarsIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    icon: DrawScope.(color: Color, strokeWidth: Float) -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(shape)
            .border(1.dp, ThemeColors.primaryGreen, shape)
            .background(Color(0x1F00FF41))
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(18.dp)) {
            icon(ThemeColors.primaryGreen, 1.6.dp.toPx())
        }
    }
}

/** A lightning bolt. */
fun DrawScope.drawQuickActionIcon(color: Color, strokeWidth: Float) {
    val w = size.width
    val h = size.height
    val bolt = Path().apply {
        moveTo(w * 0.58f, 0f)
        lineTo(w * 0.18f, h * 0.56f)
        lineTo(w * 0.48f, h * 0.56f)
        lineTo(w * 0.40f, h)
        lineTo(w * 0.82f, h * 0.42f)
        lineTo(w * 0.52f, h * 0.42f)
        close()
    }
    drawPath(bolt, color, style = Stroke(width = strokeWidth))
}

/** A clock face with its hands at ten past the hour. */
fun DrawScope.drawHistoryIcon(color: Color, strokeWidth: Float) {
    val c = center
    val r = size.minDimension / 2f - strokeWidth / 2f
    drawCircle(color, radius = r, center = c, style = Stroke(width = strokeWidth))
    drawLine(color, c, Offset(c.x, c.y - r * 0.6f), strokeWidth, StrokeCap.Round)
    drawLine(color, c, Offset(c.x + r * 0.45f, c.y), strokeWidth, StrokeCap.Round)
}

/** A gear: a ring with eight teeth around a hub. */
fun DrawScope.drawSettingsIcon(color: Color, strokeWidth: Float) {
    val c = center
    val outer = size.minDimension / 2f
    val ring = outer * 0.62f
    drawCircle(color, radius = ring, center = c, style = Stroke(width = strokeWidth))
    drawCircle(color, radius = outer * 0.22f, center = c, style = Stroke(width = strokeWidth))
    for (i in 0 until 8) {
        val angle = Math.toRadians(i * 45.0)
        val dx = cos(angle).toFloat()
        val dy = sin(angle).toFloat()
        drawLine(
            color,
            Offset(c.x + dx * ring, c.y + dy * ring),
            Offset(c.x + dx * outer, c.y + dy * outer),
            strokeWidth * 1.6f,
        )
    }
}
