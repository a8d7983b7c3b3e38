// Stand-in for the IDE platform: a diff panel that shows two texts read-only side by side.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GridLayout
import java.awt.Window
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class DiffContent(val text: String)

object DiffContentFactory {
    fun getInstance() = this
    fun create(text: String) = DiffContent(text)
}

class DiffRequestPanel {
    val component = JPanel(GridLayout(1, 2))

    /**
     * Shows the two texts side by side, read-only and with no differences marked, unlike the
     * platform's diff viewer.
     */
    fun setRequest(request: SimpleDiffRequest) {
        component.removeAll()
        listOf(request.leftTitle to request.left, request.rightTitle to request.right).forEach { (title, content) ->
            component.add(JPanel(BorderLayout()).apply {
                add(JLabel(title), BorderLayout.NORTH)
                add(JScrollPane(JTextArea(content.text).apply { isEditable = false }), BorderLayout.CENTER)
            })
        }
    }
}

object DiffManager {
    fun getInstance() = this
    fun createRequestPanel(project: Project?, parent: Disposable, window: Window?) = DiffRequestPanel()
}
