/*
 * Shared helper for Compose screens under Robolectric (no compose ui-test on the class path):
 * composes content in a ComponentActivity, or finds a ComposeView a component put in a window, and
 * reads and drives it through the semantics tree of its AndroidComposeView.
 */
package talvator.dars

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object ComposeTestSupport {

    /** A frame's time; the main looper advances by it so that Compose draws the next frame. */
    private const val FRAME_MS = 20L

    /** What compose opened, for closeAll. */
    private val opened = ArrayList<() -> Unit>()

    /** Composes content in a fresh activity; the returned function reads the current root node. */
    fun compose(content: @Composable () -> Unit): () -> SemanticsNode {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val view = ComposeView(activity)
        view.setContent(content)
        activity.setContentView(view)
        opened.add { view.disposeComposition(); controller.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
        return { root(view) }
    }

    /**
     * Runs the frames still pending on the main looper. Compose's main dispatcher keeps the main
     * thread's Choreographer from its first use, so a test that ends with a frame scheduled but
     * not drawn leaves the next tests in this JVM without frames: call it after each test.
     */
    fun settle() {
        ShadowLooper.idleMainLooper(10 * FRAME_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Disposes what compose opened, then settles; call it after each test that used compose. A
     * composition left running (a screen's polling loop) resumes on Compose's main dispatcher
     * after Robolectric has reset the looper, and stalls every later composition in this JVM.
     */
    fun closeAll() {
        opened.forEach { it() }
        opened.clear()
        settle()
    }

    /** The first ComposeView under the view (depth first), or null. */
    fun findComposeView(view: View): ComposeView? {
        if (view is ComposeView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findComposeView(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    /**
     * The view's current semantics root, after running posted work, one frame and the layout that
     * a draw would run (Robolectric draws no window, and a lazy list composes its items in layout).
     */
    fun root(view: ComposeView): SemanticsNode {
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS)
        val owner = view.getChildAt(0) as AndroidComposeView
        owner.measureAndLayout(true)
        return owner.semanticsOwner.unmergedRootSemanticsNode
    }

    /** Every node with text, paired with its text, in tree order. */
    fun texts(node: SemanticsNode): List<Pair<SemanticsNode, String>> {
        val out = ArrayList<Pair<SemanticsNode, String>>()
        node.config.getOrNull(SemanticsProperties.Text)?.let { t -> out.add(node to t.joinToString("") { it.text }) }
        for (child in node.children) out.addAll(texts(child))
        return out
    }

    /** The first node whose text or content description is exactly label. */
    fun find(node: SemanticsNode, label: String): SemanticsNode? {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)
        if (text == label || description?.contains(label) == true) return node
        for (child in node.children) find(child, label)?.let { return it }
        return null
    }

    /** Clicks the node or its nearest clickable ancestor, then runs posted work. */
    fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }
}
