/*
 * The plug-in's one palette as Compose colors, read by every screen (as ThemeColors.x, or by bare
 * name through an import of the member). The values are those AtakColors holds as packed longs;
 * the affiliation colours are MarkerIcons' marker colours, so a chip matches the map marker.
 * ThemeDimens holds the one shared dimension the screens read.
 */
package talvator.dars

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** Palette colors, each built once from AtakColors' packed value. */
object ThemeColors {
    val primaryGreen = Color(AtakColors.getPrimaryGreen().toULong())
    val panelBackground = Color(AtakColors.getPanelBackground().toULong())
    val cardBackground = Color(AtakColors.getCardBackground().toULong())
    val outline = Color(AtakColors.getOutline().toULong())
    /** Secondary text: the grey the panel's color scheme names secondary. */
    val mutedText = Color(AtakColors.getMutedText().toULong())
    val valueText = Color(AtakColors.getValueText().toULong())
    val white = Color(AtakColors.getWhite().toULong())
    val hintText = Color(AtakColors.getHintText().toULong())
    val coral = Color(AtakColors.getCoral().toULong())
    val gold = Color(AtakColors.getGold().toULong())

    val affiliationUnknown = Color(MarkerIcons.UNKNOWN_COLOR)
    val affiliationFriendly = Color(MarkerIcons.FRIENDLY_COLOR)
}

/** Shared dimensions. */
object ThemeDimens {
    /** Letter spacing of the history screen's button labels. */
    val buttonLetterSpacing = 1f.sp
}
