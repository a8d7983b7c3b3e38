// Stand-in for JCEF: the handler asked before each navigation.
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.network.CefRequest

abstract class CefRequestHandlerAdapter {
    /** True cancels the navigation. */
    open fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, user: Boolean, redirect: Boolean) = false
}
