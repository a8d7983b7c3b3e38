// Stand-in for the IDE platform: disposables and the tree that disposes them.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    /** A new disposable that does nothing itself but owns what is registered under it. */
    fun newDisposable(name: String = "") = object : Disposable {
        override fun dispose() {}
        override fun toString() = name
    }

    /** Disposes child when parent is disposed. */
    fun register(parent: Disposable, child: Disposable) = synchronized(this) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    /** Disposes what was registered under d, last registered first, then d itself, once. */
    fun dispose(d: Disposable) {
        val owned = synchronized(this) { if (!disposed.add(d)) return; children.remove(d).orEmpty() }
        owned.asReversed().forEach { dispose(it) }
        d.dispose()
    }
}
