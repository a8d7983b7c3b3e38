// Stand-in for the IDE: a short host start that reads META-INF/plugin.xml, opens the project
// folder it is given (default: the current folder; --trust trusts it) and shows each registered
// tool window in a Swing frame. Closing the frame disposes its content and ends the host.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import kotlin.system.exitProcess

/** Creates each tool window that plugin.xml registers and lets its factory fill it. */
fun openToolWindows(project: Project): List<ToolWindow> {
    val xml = Project::class.java.getResourceAsStream("/META-INF/plugin.xml")!!.use {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
    }
    val entries = xml.getElementsByTagName("toolWindow")
    return (0 until entries.length).map { entries.item(it) as Element }.map { entry ->
        ToolWindow(entry.getAttribute("id")).also { window ->
            val factory = Class.forName(entry.getAttribute("factoryClass")).getDeclaredConstructor().newInstance()
            (factory as ToolWindowFactory).createToolWindowContent(project, window)
        }
    }
}

fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull { !it.startsWith("--") } ?: ".").toAbsolutePath().normalize()
    val project = Project(folder.toString(), "--trust" in args)
    SwingUtilities.invokeLater {
        openToolWindows(project).forEach { window ->
            JFrame(window.id).apply {
                defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
                window.contentManager.contents.forEach { add(it.component) }
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(e: WindowEvent) { window.contentManager.removeAllContents(); exitProcess(0) }
                })
                setSize(900, 700)
                isVisible = true
            }
        }
    }
}
