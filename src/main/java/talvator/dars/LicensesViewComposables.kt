/*
 * Holds reusable composable content for the licenses view: a title row and back-arrow icons. Each
 * is a val lambda, built once when the object is first used and drawn wherever a caller invokes
 * it.
 */
package talvator.dars

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the licenses view.
 */
object LicensesViewComposables {

    /**
     * Puts the two title texts side by side, 6 dp apart and centred vertically, both in the
     * titleSmall style.
     */
    val titleRowContent: @Composable () -> Unit = {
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
            // This text uses the same style as the name but is not bold and uses the muted grey
            // colour, so only the name stands out.
            Text(
                text = "·  ABOUT & LEGAL",
                color = ThemeColors.mutedText,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }

    val backIconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = ThemeColors.primaryGreen,
        )
    }

    /**
     * Draws the same icon, description and tint as backIconContent.
     */
    val backIconAltContent: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Back",
            tint = ThemeColors.primaryGreen,
        )
    }

}
