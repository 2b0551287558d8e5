/*
 * Holds fixed composable content for the detection history screen: a title row, back-arrow icons
 * and three action-button labels. Each is a lambda stored in a val of this object, so it is built
 * once on first use and every caller shares the same instance. Colors and letter spacing come from
 * ThemeColors and ThemeDimens.
 */
package talvator.dars

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable content used by the detection history screen. */
object HistoryScreenComposables {

    /**
     * Two titleSmall texts set 6dp apart and centred vertically, so they read as one title line.
     */
    val HeaderContent: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "D.A.R.S.",
                color = ThemeColors.primaryGreen,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The leading middle dot separates this text from the green label, and the muted grey
            // sets it apart.
            Text(
                text = "·  Detection History",
                color = ThemeColors.mutedText,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }

    /**
     * The content description gives screen readers a label for the arrow.
     */
    val BackIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = ThemeColors.primaryGreen,
        )
    }

    /**
     * Same icon, tint and description as BackIconContent.
     */
    val BackIconLineContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = ThemeColors.primaryGreen,
        )
    }

    /**
     * The RowScope receiver lets these labels fill slots that expect row content. The arrow glyph
     * is part of the text, not a separate icon.
     */
    val ReplayAllContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶  REPLAY ALL DRONES",
            fontWeight = FontWeight.Bold,
            letterSpacing = ThemeDimens.buttonLetterSpacing,
        )
    }

    /**
     * Shares buttonLetterSpacing with the other labels, so all three buttons space their letters
     * alike.
     */
    val ExportKmlContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "⤓  EXPORT KML",
            fontWeight = FontWeight.Bold,
            letterSpacing = ThemeDimens.buttonLetterSpacing,
        )
    }

    /**
     * Same style as the replay-all label, worded for one drone.
     */
    val ReplayDroneContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "▶  REPLAY THIS DRONE",
            fontWeight = FontWeight.Bold,
            letterSpacing = ThemeDimens.buttonLetterSpacing,
        )
    }
}
