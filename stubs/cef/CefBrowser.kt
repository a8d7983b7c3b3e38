// Stand-in for JCEF: a browser and its frames.
package org.cef.browser

interface CefBrowser {
    /** Runs code in the page, without waiting for it. */
    fun executeJavaScript(code: String, url: String?, line: Int)
}

interface CefFrame
