/*
 * Renders one lazy list entry. The label goes through formatDayName, the result is uppercased,
 * and it is drawn as bold labelSmall text with labelLetterSpacing and 6 dp of bottom padding.
 */
package talvator.dars

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Upper-cased date heading above a group of sessions in the history list.
internal class SectionLabelItem(
    private val label: String
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Uppercasing runs after formatting, so it also changes any letters that formatDayName
        // produces; the LazyItemScope receiver is not used.
        Text(formatDayName(label).uppercase(), style = MaterialTheme.typography.labelSmall, color = ThemeColors.primaryGreen, fontWeight = FontWeight.Bold, letterSpacing = labelLetterSpacing, modifier = Modifier.padding(bottom = 6.dp))
    }
}
