// Stand-in for the IDE platform: the Swing event thread and the shared pool.
package com.intellij.openapi.application

import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

object ApplicationManager {
    fun getApplication() = Application
}

object Application {
    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    /** Runs at once on the event thread, else waits for it there and rethrows its failure. */
    fun invokeAndWait(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) return runnable.run()
        try { SwingUtilities.invokeAndWait(runnable) } catch (e: InvocationTargetException) { throw e.cause ?: e }
    }
}
