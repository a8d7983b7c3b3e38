// Stand-in for the IDE platform: a modal Swing dialog with OK, Cancel and an error line.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

abstract class DialogWrapper(project: Project?) {
    private val dialog = JDialog(null as Frame?, true)
    private val ok = JButton("OK")
    private val error = JLabel().apply { foreground = Color.RED }
    private var closedOk = false

    var title: String
        get() = dialog.title
        set(value) { dialog.title = value }

    fun setOKButtonText(text: String) { ok.text = text }

    protected abstract fun createCenterPanel(): JComponent?

    /** Lays out the center panel, the error line and the buttons. */
    protected fun init() {
        ok.addActionListener { doOKAction() }
        val cancel = JButton("Cancel").apply { addActionListener { dialog.dispose() } }
        dialog.add(createCenterPanel(), BorderLayout.CENTER)
        dialog.add(JPanel(BorderLayout()).apply {
            add(error, BorderLayout.CENTER)
            add(JPanel().apply { add(ok); add(cancel) }, BorderLayout.EAST)
        }, BorderLayout.SOUTH)
        dialog.pack()
        dialog.setLocationRelativeTo(null)
    }

    /** Closes the dialog as OK. */
    protected open fun doOKAction() { closedOk = true; dialog.dispose() }

    protected fun setErrorText(text: String?) { error.text = text }

    /** Shows the dialog until it closes; true only when it closed as OK. */
    fun showAndGet(): Boolean { dialog.isVisible = true; return closedOk }
}
