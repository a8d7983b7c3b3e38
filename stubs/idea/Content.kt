// Stand-in for the IDE platform: tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/** One tab of a tool window; its disposer is disposed when the tab closes. */
class Content(val component: JComponent, val displayName: String) {
    private var owner: Disposable? = null
    fun setDisposer(disposer: Disposable) { owner = disposer }
    internal fun close() { owner?.let { Disposer.dispose(it) } }
}

class ContentManager {
    val contents = mutableListOf<Content>()
    fun addContent(content: Content) { contents.add(content) }
    /** Closes every content, as the host does when the tool window closes. */
    fun removeAllContents() { contents.toList().forEach { it.close() }; contents.clear() }
}

object ContentFactory {
    fun getInstance() = this
    fun createContent(component: JComponent, displayName: String, isLockable: Boolean) = Content(component, displayName)
}
