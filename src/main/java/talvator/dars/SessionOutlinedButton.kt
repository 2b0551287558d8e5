/*
 * Draws a full-width outlined button labeled View Details that passes the bound session to
 * onSelect when tapped. It has the same width and 10 dp corners as the select button, but uses a 1
 * dp primaryGreen border with primaryGreen text instead of a filled container.
 */
package talvator.dars

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SessionOutlinedButton(
    private val onSelect: (DetectionSession) -> Unit,
    private val session: DetectionSession
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Both the border and the content color come from primaryGreen, so the outline and the
        // label always match.
        OutlinedButton(
            onClick = { onSelect(session) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, ThemeColors.primaryGreen),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ThemeColors.primaryGreen)
        ) {
            Text("View Details")
        }
    }
}
