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
    val warmYellow = Color(AtakColors.getWarmYellow().toULong())
    val amber = Color(AtakColors.getAmber().toULong())
    val orange = Color(AtakColors.getOrange().toULong())
    val softRed = Color(AtakColors.getSoftRed().toULong())
    val pink = Color(AtakColors.getPink().toULong())
    val white = Color(AtakColors.getWhite().toULong())
    val purpleGrey = Color(AtakColors.getPurpleGrey().toULong())
    val coral = Color(AtakColors.getCoral().toULong())
    val gold = Color(AtakColors.getGold().toULong())

    /** Secondary text: the grey the panel's color scheme names secondary (softRed's value). */
    val mutedText = softRed

    val affiliationUnknown = Color(MarkerIcons.UNKNOWN_COLOR)
    val affiliationFriendly = Color(MarkerIcons.FRIENDLY_COLOR)
}

/** Shared dimensions. */
object ThemeDimens {
    /** Letter spacing of the history screen's button labels. */
    val buttonLetterSpacing = 1f.sp
}
