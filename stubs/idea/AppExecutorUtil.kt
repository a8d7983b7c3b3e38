// Stand-in for the IDE platform: one shared pool of daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val pool = Executors.newCachedThreadPool { Thread(it, "ide pool").apply { isDaemon = true } }
    fun getAppExecutorService(): ExecutorService = pool
}
