/*
 * The licences screen composed in a ComponentActivity: a card's VIEW FULL TEXT opens the bundled
 * licence text. Nodes are found through the semantics tree of the ComposeView's
 * AndroidComposeView (no compose ui-test on the class path).
 */
package talvator.dars

import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LicensesViewTest {

    @Test
    fun viewFullTextOpensTheLicenceText() {
        val root = compose { LicensesView(onBack = {}) }
        // The BSD card is the only one whose link opens bsd-3-clause.txt.
        val links = texts(root()).filter { it.second == "VIEW FULL TEXT →" }
        click(links[2].first)
        val shown = texts(root()).map { it.second }
        assertTrue(shown.contains("BSD 3-Clause License"))
        assertTrue(shown.any { it.startsWith("BSD 3-Clause License\n\nCopyright (c) 2012-2016, nanohttpd") &&
            it.contains("Neither the name of the copyright holder") })
    }

    companion object {
        /** Composes content in a fresh activity; the returned function reads the current root node. */
        fun compose(content: @androidx.compose.runtime.Composable () -> Unit): () -> SemanticsNode {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            val view = ComposeView(activity)
            view.setContent(content)
            activity.setContentView(view)
            ShadowLooper.idleMainLooper()
            return {
                ShadowLooper.idleMainLooper()
                val owner = view.getChildAt(0) as androidx.compose.ui.platform.AndroidComposeView
                owner.semanticsOwner.unmergedRootSemanticsNode
            }
        }

        /** Every node with text, paired with its text, in tree order. */
        fun texts(node: SemanticsNode): List<Pair<SemanticsNode, String>> {
            val out = ArrayList<Pair<SemanticsNode, String>>()
            node.config.getOrNull(SemanticsProperties.Text)?.let { t -> out.add(node to t.joinToString("") { it.text }) }
            for (child in node.children) out.addAll(texts(child))
            return out
        }

        /** Clicks the node or its nearest clickable ancestor. */
        fun click(node: SemanticsNode) {
            var n: SemanticsNode? = node
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            n!!.config[SemanticsActions.OnClick].action!!.invoke()
            ShadowLooper.idleMainLooper()
        }
    }
}
