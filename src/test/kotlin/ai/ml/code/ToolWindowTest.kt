/*
 * The tool window job, as the host opens it from plugin.xml: the fallback panel without a browser,
 * and the web client in Chromium through the JCEF stand-in.
 */
package ai.ml.code

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import host.openToolWindows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.JLabel

class ToolWindowTest {
    @Test
    fun `without a browser the fallback panel opens the web page`() {
        // A missing binary makes JBCefApp.isSupported false, so the fallback panel is built; the
        // property is cleared in finally so later tests use the default.
        System.setProperty("mlai.chromium", "/nonexistent/chromium")
        val window = try { openToolWindows(Project(".")).single() } finally { System.clearProperty("mlai.chromium") }
        assertEquals("ML AI Code", window.id)
        val panel = window.contentManager.contents.single().component
        val parts = panel.components.toList()
        assertTrue((parts.filterIsInstance<JLabel>().single().text).contains("require a JetBrains Runtime with JCEF"))
        parts.filterIsInstance<JButton>().single { it.text == "Open ML AI Code" }.doClick()
        // The stub BrowserUtil records the address the button opened.
        assertEquals("https://workspace.example", BrowserUtil.lastUrl)
    }

    /** Evaluates expression in the page until it gives expected. */
    private fun JBCefBrowser.until(expected: String, expression: String) {
        // Waits up to 20 seconds in 100 ms steps; an evaluation that throws counts as not yet, so
        // a page still loading doesn't end the wait.
        val end = System.currentTimeMillis() + 20_000
        while (runCatching { evaluate(expression) }.getOrNull() != expected) {
            check(System.currentTimeMillis() < end) { "page never gave $expected for $expression" }
            Thread.sleep(100)
        }
    }

    @Test
    fun `the web client runs in the browser and reaches the bridge`() {
        Stand.client(s = Stand.start())
        val window = openToolWindows(Stand.project()).single()
        // The stub's JBCefBrowser stores itself as a client property of its panel.
        val browser = window.contentManager.contents.single().component.getClientProperty(JBCefBrowser::class.java) as JBCefBrowser
        try {
            browser.until("Signed out", "document.getElementById('account').textContent")
            // Calls the bridge directly through the host object the page exposes.
            assertEquals("mlai.diagnostic.v1", browser.evaluate("window.mlaiHost.invoke('report').then(r => r.report.schema)"))
            browser.evaluate("document.getElementById('report').click()")
            browser.until("true", "document.getElementById('output').textContent.includes('\"surface\": \"jetbrains\"')")
            browser.evaluate("document.getElementById('read').click()")
            browser.until("Invalid project file path", "document.getElementById('error').textContent")
            val page = browser.evaluate("location.href")
            // The trailing '' keeps the evaluated value a plain string; the location staying
            // unchanged afterwards shows the navigation off the page was cancelled.
            browser.evaluate("location.href = 'http://127.0.0.1:1/elsewhere'; ''")
            Thread.sleep(500)
            assertEquals(page, browser.evaluate("location.href"))
            BrowserUtil.lastUrl = null
            browser.evaluate("document.getElementById('login').click()")
            // Waits for the page's login to hand its address to BrowserUtil, then plays the user's
            // browser.
            while (BrowserUtil.lastUrl == null) Thread.sleep(20)
            Stand.browse(BrowserUtil.lastUrl!!)
            browser.until("Signed in as JetBrains", "document.getElementById('account').textContent.split(',')[0]")
            assertEquals("", browser.evaluate("document.getElementById('error').textContent"))
        } finally {
            // Disposes what the factory registered with the content, as the host does when its
            // frame closes.
            window.contentManager.removeAllContents()
        }
    }
}
