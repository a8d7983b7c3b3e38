// Stand-in for the IDE platform: the system browser is the person, who is shown the address.
package com.intellij.ide

object BrowserUtil {
    /** The last address given, so that a caller playing the user's browser can follow it. */
    @Volatile var lastUrl: String? = null

    fun browse(url: String) {
        lastUrl = url
        println("Open in your browser: $url")
    }
}
