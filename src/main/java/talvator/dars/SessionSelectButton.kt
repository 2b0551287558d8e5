/*
 * Draws a full-width filled button with 10 dp rounded corners, a primaryGreen container and
 * panelBackground content, labeled Select Session; tapping it passes the bound session to onSelect.
 */
package talvator.dars

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SessionSelectButton(
    private val onSelect: (DetectionSession) -> Unit,
    private val session: DetectionSession
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The click lambda is created again on each composition rather than remembered, and the
        // LazyItemScope receiver is not used.
        Button(
            onClick = { onSelect(session) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThemeColors.primaryGreen,
                contentColor = ThemeColors.panelBackground
            )
        ) {
            Text("Select Session")
        }
    }
}
