/*
 * The tool window job, as the host opens it from plugin.xml: the fallback panel without a browser.
 */
package ai.ml.code

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import host.openToolWindows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import javax.swing.JButton
import javax.swing.JLabel

class ToolWindowTest {
    @Test
    fun `without a browser the fallback panel opens the web page`() {
        System.setProperty("mlai.chromium", "/nonexistent/chromium")
        val window = try { openToolWindows(Project(".")).single() } finally { System.clearProperty("mlai.chromium") }
        assertEquals("ML AI Code", window.id)
        val panel = window.contentManager.contents.single().component
        val parts = panel.components.toList()
        assertTrue((parts.filterIsInstance<JLabel>().single().text).contains("require a JetBrains Runtime with JCEF"))
        parts.filterIsInstance<JButton>().single { it.text == "Open ML AI Code" }.doClick()
        assertEquals("https://workspace.example", BrowserUtil.lastUrl)
    }
}
