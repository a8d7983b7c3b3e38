/*
 * The review job: a cloud file reviewed into the local project in the diff dialog.
 */
package ai.ml.code

import ai.ml.code.Stand.call
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.SwingUtilities

class ReviewTest {
    /**
     * Flattens every descendant of root depth-first, each component before its children.
     */
    private fun parts(root: Container): List<Component> =
        root.components.flatMap { listOf(it) + ((it as? Container)?.let(::parts) ?: emptyList()) }

    /**
     * Clicks on the event thread; single fails if no button or several carry the text.
     */
    private fun press(dialog: JDialog, text: String) = SwingUtilities.invokeAndWait {
        parts(dialog).filterIsInstance<AbstractButton>().single { it.text == text }.doClick()
    }

    /** Reviews the cloud README.md into a project that holds local; edit is written while the dialog is open. */
    private fun review(local: String?, edit: String?): Pair<String, File> {
        val project = Stand.project()
        val file = File(project.basePath, "README.md")
        local?.let(file::writeText)
        val client = Stand.session(project)
        // Runs on the pool because dispatch blocks while the modal dialog is open.
        val result = Stand.pool.submit<String> { call(client, "review", "path" to "README.md").toString() }
        var dialog: JDialog? = null
        // Polls every 50 ms until the dialog is showing.
        while (dialog == null) { Thread.sleep(50); dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } }
        // Written after the diff was shown, so the local file no longer matches what was compared.
        edit?.let(file::writeText)
        press(dialog, "Apply reviewed file")
        if (edit != null) {
            assertTrue(parts(dialog).any { it is JLabel && it.text == "Local file changed after review. Compare again." })
            // After the refusal the dialog stays open, so it has to be cancelled for dispatch to
            // return.
            press(dialog, "Cancel")
        }
        return result.get() to file
    }

    @Test
    fun `applying the reviewed file writes it into the project`() {
        val (result, file) = review(null, null)
        assertEquals("""{"applied":true}""", result)
        assertTrue(file.readText().startsWith("# repo"))
    }

    @Test
    fun `a local change while the dialog is open is refused`() {
        val (result, file) = review("old\n", "mine\n")
        assertEquals("""{"cancelled":true}""", result)
        assertEquals("mine\n", file.readText())
    }
}
