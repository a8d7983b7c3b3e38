// Stand-in for JCEF: a request the browser is about to make.
package org.cef.network

class CefRequest(val url: String?)
