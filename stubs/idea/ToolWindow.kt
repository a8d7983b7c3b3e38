// Stand-in for the IDE platform: tool windows and the factories that fill them.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

/** A tool window registered under [id]. */
class ToolWindow(val id: String) {
    val contentManager = ContentManager()
}

/** Fills a tool window when the host opens it. */
interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
