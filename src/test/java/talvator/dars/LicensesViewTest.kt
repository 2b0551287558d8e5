/*
 * The licences screen composed in a ComponentActivity: a card's VIEW FULL TEXT opens the bundled
 * licence text, read through ComposeTestSupport.
 */
package talvator.dars

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import talvator.dars.ComposeTestSupport.click
import talvator.dars.ComposeTestSupport.closeAll
import talvator.dars.ComposeTestSupport.compose
import talvator.dars.ComposeTestSupport.texts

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

    @After
    fun close() = closeAll()
}
