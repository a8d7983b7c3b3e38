/*
 * Builds the tool window's content. Without JCEF it shows a notice and a button that opens a web
 * page. Otherwise it serves a bundled web client from a loopback HttpServer under a random path
 * segment and loads that client in an embedded JCEF browser. Page scripts call
 * window.mlaiHost.invoke, which sends JSON through a JBCefJSQuery to handleMessage. handleMessage
 * dispatches the call to ClientService on a pooled thread and sends the reply back through
 * window.__mlaiReceive. One Disposable owns the service, browser, query and server, and disposing
 * it sets the shared closed flag so that late replies are dropped.
 */
package ai.ml.code

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.concurrency.AppExecutorUtil
import com.sun.net.httpserver.HttpServer
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import java.awt.BorderLayout
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class MlaiToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // Without JCEF only the fallback panel is added, and nothing else (service, browser,
        // server) is created.
        if (!JBCefApp.isSupported()) {
            val fallback = JPanel(BorderLayout())
            fallback.add(
                JLabel("<html>ML AI Code visuals require a JetBrains Runtime with JCEF.<br>Use the web workspace or ACP integration on this runtime.</html>"),
                BorderLayout.CENTER
            )
            val button = JButton("Open ML AI Code")
            button.addActionListener { BrowserUtil.browse("https://workspace.example") }
            fallback.add(button, BorderLayout.SOUTH)
            toolWindow.contentManager.addContent(
                ContentFactory.getInstance().createContent(fallback, "", false)
            )
            return
        }
        val service = ClientService(project)
        val browser = JBCefBrowser()
        val query = JBCefJSQuery.create(browser)
        // Shared by the query handler, the worker tasks and the disposer; once it is set, incoming
        // messages and pending replies are discarded.
        val closed = AtomicBoolean(false)
        val lifetime = Disposer.newDisposable("ML AI Code client")
        Disposer.register(lifetime, service)
        Disposer.register(lifetime, browser)
        Disposer.register(lifetime, query)
        val content = ContentFactory.getInstance().createContent(browser.component, "", false)
        // Closing the content disposes lifetime, which disposes the service, browser and query and
        // runs the server-stopping callback registered below.
        content.setDisposer(lifetime)
        toolWindow.contentManager.addContent(content)
        // A UUID without dashes gives 32 hex characters, used both as the URL path prefix and as
        // the CSP script nonce that lets the injected bridge script run.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // Port 0 lets the OS pick a free port, and origin is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val origin = "http://127.0.0.1:${server.address.port}/$nonce/"
        query.addHandler { raw -> handleMessage(closed, service, browser, origin, raw) }
        // The injected snippet sends this expression's string to the handler, so it relies on id,
        // method and args being in scope where it is spliced into invoke.
        val nativeCall = query.inject("JSON.stringify({id,method,args})")
        // Each call gets a random UUID id stored with its resolve, reject and timer. Timeouts are
        // 240 s for login and 120 s otherwise, and a reply arriving after its timeout finds no
        // entry and is ignored.
        val bridge = """
            (() => {
              const pending = new Map();
              window.__mlaiReceive = d => {
                const p = pending.get(d.id); if (!p) return;
                clearTimeout(p.timer); pending.delete(d.id);
                d.error ? p.reject(Object.assign(new Error(d.error),{status:d.status})) : p.resolve(d.result);
              };
              window.mlaiHost = { invoke: (method,args={}) => new Promise((resolve,reject) => {
                const id = crypto.randomUUID();
                const timer = setTimeout(() => { pending.delete(id); reject(new Error('Host request timed out. Refresh status before retrying.')); }, method === 'login' ? 240000 : 120000);
                pending.set(id,{resolve,reject,timer}); $nativeCall;
              }) };
            })();
        """.trimIndent()
        server.createContext("/$nonce/") { exchange ->
            val file = exchange.requestURI.path.removePrefix("/$nonce/")
            // Only GET requests, a Host header naming the exact bound port and the three listed
            // files are served; everything else gets 404 with no body (-1).
            if (exchange.requestMethod != "GET" || exchange.requestHeaders.getFirst("Host") != "127.0.0.1:${server.address.port}" || file !in setOf("index.html", "index.js", "index.css")) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            // A missing resource becomes an empty array, which is answered with 503 below.
            var bytes = javaClass.getResourceAsStream("/client/$file")?.use { it.readBytes() } ?: byteArrayOf()
            if (file == "index.html") {
                // Adds the nonce to script-src and inserts the bridge before index.js so mlaiHost
                // exists when the client script runs; if the markup lacks these exact strings, the
                // page is served unchanged.
                val html = String(bytes, Charsets.UTF_8)
                    .replace("script-src 'self'", "script-src 'self' 'nonce-$nonce'")
                    .replace("<script src=\"index.js\">", "<script nonce=\"$nonce\">$bridge</script><script src=\"index.js\">")
                bytes = html.toByteArray(Charsets.UTF_8)
            }
            // Any name that is neither .html nor .js is typed as CSS; only index.css can reach
            // that branch.
            exchange.responseHeaders.set("Content-Type", if (file.endsWith(".html")) "text/html; charset=utf-8" else if (file.endsWith(".js")) "application/javascript; charset=utf-8" else "text/css; charset=utf-8")
            exchange.responseHeaders.set("X-Content-Type-Options", "nosniff")
            exchange.responseHeaders.set("Cache-Control", "no-store")
            exchange.sendResponseHeaders(if (bytes.isEmpty()) 503 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Navigation is cancelled for anything outside the local nonce origin
        browser.jbCefClient.addRequestHandler(object : CefRequestHandlerAdapter() {
            override fun onBeforeBrowse(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?, user: Boolean, redirect: Boolean): Boolean {
                // A null request is cancelled, because returning true blocks the navigation.
                val url = request?.url ?: return true
                return !url.startsWith(origin)
            }
        }, browser.cefBrowser)
        Disposer.register(lifetime) {
            closed.set(true)
            server.stop(0)
        }
        server.start()
        browser.loadURL("${origin}index.html")
    }

    private fun handleMessage(
        closed: AtomicBoolean,
        service: ClientService,
        browser: JBCefBrowser,
        origin: String,
        raw: String
    ): JBCefJSQuery.Response? {
        // Returning null sends nothing back through the query, since replies travel only through
        // executeJavaScript; oversized, post-close or non-object messages are dropped silently.
        if (raw.length > 55_000 || closed.get()) return null
        val message = try {
            JsonParser.parseString(raw).asJsonObject
        } catch (e: Exception) {
            return null
        }
        val id = message.text("id")
        // The bridge's UUIDs (36 characters) pass this check; an id that fails gets no reply, so
        // that page promise ends only by its timeout.
        if (!id.matches(Regex("[A-Za-z0-9-]{1,80}"))) return null
        // Dispatch runs off the caller's thread. On failure only a sanitized message is sent, with
        // a status only when the error is a ClientRequestException.
        AppExecutorUtil.getAppExecutorService().submit {
            val response = try {
                obj("id" to id, "result" to service.dispatch(message.text("method"), message.getAsJsonObject("args") ?: JsonObject()))
            } catch (error: Exception) {
                obj(
                    "id" to id,
                    "error" to ClientSecurity.safeMessage(error.message ?: "Client operation failed"),
                    "status" to (error as? ClientRequestException)?.status
                )
            }
            // closed is checked again on the EDT because disposal can happen between queuing the
            // reply and running it.
            if (!closed.get()) {
                ApplicationManager.getApplication().invokeLater {
                    if (!closed.get()) {
                        browser.cefBrowser.executeJavaScript("window.__mlaiReceive($response)", origin, 0)
                    }
                }
            }
        }
        return null
    }
}
