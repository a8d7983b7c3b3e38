package ai.ml.code

import com.google.gson.JsonObject
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VFileProperty
import com.intellij.openapi.vfs.VirtualFile

import java.awt.Dimension

import javax.swing.JComponent

internal object ReviewedEdit {
    // Walks the path segments below root, refusing to follow symlinks.
    private tailrec fun find(root: VirtualFile?, parts: List<String>): VirtualFile? {
        // A null start, such as a missing child from the previous step, ends the walk with null,
        // so a path that does not exist yet is reported as absent rather than as an error.
        val file = root ?: return null
        if (parts.isEmpty()) return file
        val next = file.findChild(parts.first()) ?: return null
        // Every segment is checked, the last one included, and the throw aborts the lookup instead
        // of treating a symlink as absent.
        if (next.`is`(VFileProperty.SYMLINK)) throw IllegalArgumentException("Reviewed edits do not follow symlinks")
        return find(next, parts.drop(1))
    }

    /**
     * Blocks until the review dialog closes and returns {"applied": true} only when the write
     * succeeded, otherwise {"cancelled": true}.
     */
    fun show(project: Project, path: String, content: String): JsonObject {
        var outcome = obj("cancelled" to true)
        // invokeAndWait runs the dialog on the UI thread and waits, so the outcome assigned in
        // doOKAction is already set when show returns.
        ApplicationManager.getApplication().invokeAndWait {
            val root = LocalFileSystem.getInstance().findFileByPath(
                project.basePath ?: error("Open a project first"),
            ) ?: error("Project root is unavailable")
            val target = ClientSecurity.relative(path)
            // For "src/a/B.kt" the parts are ["src", "a", "B.kt"]; find and the directory creation
            // below both walk this same list.
            val parts = target.split('/')
            val file = find(root, parts)
            // A null file means the target is new and there is no document; an existing file
            // without a text document stops the review here.
            val document = file?.let { FileDocumentManager.getInstance().getDocument(it) ?: error("Only text files can be reviewed") }
            val original = document?.text
            // A new file counts as length 0; 500,000 characters pass and 500,001 fail.
            require((original?.length ?: 0) <= 500_000) { "File too large for reviewed editing" }
            // The stamp and text captured here are compared again at apply time to detect edits
            // made while the diff was open.
            val stamp = document?.modificationStamp
            // This disposable owns the diff panel and is disposed in finally whether the dialog
            // ends with OK, Cancel or an error.
            val disposable = Disposer.newDisposable()
            try {
                val panel = DiffManager.getInstance().createRequestPanel(project, disposable, null)
                panel.setRequest(
                    SimpleDiffRequest(
                        "Review $path",
                        DiffContentFactory.getInstance().create(original.orEmpty()),
                        DiffContentFactory.getInstance().create(content),
                        "Local",
                        "Cloud proposal",
                    ),
                )
                object : DialogWrapper(project) {
                    init {
                        title = "Review $path"
                        setOKButtonText("Apply reviewed file")
                        init()
                    }

                    override fun createCenterPanel(): JComponent = panel.component.apply {
                        preferredSize = Dimension(900, 600)
                    }

                    override fun doOKAction() {
                        try {
                            require(TrustedProjects.isProjectTrusted(project)) { "Project trust changed" }
                            // The local file must still match what was shown in the diff.
                            val current = find(root, parts)
                            // A new file must still be absent; an existing one must be the same
                            // VirtualFile, with an unchanged stamp and unchanged text.
                            if (original == null) require(current == null) { "File was created after review. Compare again." }
                            else require(
                                current == file && document!!.modificationStamp == stamp &&
                                    document.text == original,
                            ) { "Local file changed after review. Compare again." }
                            WriteCommandAction.runWriteCommandAction(project, "Apply ML AI Code reviewed file", null, Runnable {
                                var directory = root
                                // For a new "a/b/C.kt", missing directories a and b are created in
                                // order, and existing ones are reused.
                                parts.dropLast(1).forEach { segment ->
                                    directory = directory.findChild(segment) ?: directory.createChildDirectory(this, segment)
                                }
                                val next = current ?: directory.createChildData(this, parts.last())
                                FileDocumentManager.getInstance().getDocument(next)?.setText(content)
                                    ?: error("Only text files can be edited")
                            })
                            // Only reached after the write command returns, so a failed write
                            // leaves the outcome as cancelled.
                            outcome = obj("applied" to true)
                            // On failure this is skipped and the dialog stays open with the error
                            // text, so the user can still cancel.
                            super.doOKAction()
                        } catch (e: Exception) {
                            setErrorText(ClientSecurity.safeMessage(e.message ?: "Could not apply the edit"))
                        }
                    }
                }.showAndGet()
            } finally {
                Disposer.dispose(disposable)
            }
        }
        return outcome
    }
}
