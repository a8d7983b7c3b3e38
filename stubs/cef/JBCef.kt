// Stand-in for JCEF: hands the rendering on to Debian's headless Chromium, driven over the
// Chrome DevTools protocol. Settings: mlai.chromium (the binary, default /usr/bin/chromium) and
// mlai.devtools.port (the DevTools port on loopback, default any free port).
package com.intellij.ui.jcef

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import org.cef.browser.CefBrowser
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JLabel
import javax.swing.JPanel

object JBCefApp {
    internal val chromium get() = Path.of(System.getProperty("mlai.chromium", "/usr/bin/chromium"))
    /**
     * Support here means only that the Chromium binary named by mlai.chromium is executable,
     * whereas the platform's isSupported reports whether the runtime provides JCEF.
     */
    fun isSupported() = Files.isExecutable(chromium)
}

/** One DevTools connection to a page: commands by id, events to the listeners on one thread. */
internal class DevTools(url: String) : WebSocket.Listener {
    private val ids = AtomicInteger()
    private val waiting = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
    private val listeners = CopyOnWriteArrayList<(String, JsonObject) -> Unit>()
    private val events = Executors.newSingleThreadExecutor { Thread(it, "devtools events").apply { isDaemon = true } }
    private val message = StringBuilder()
    private val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(url), this).join()

    fun call(method: String, params: Map<String, Any?> = emptyMap()): CompletableFuture<JsonObject> {
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JsonObject>().also { waiting[id] = it }
        synchronized(socket) { socket.sendText(Gson().toJson(mapOf("id" to id, "method" to method, "params" to params)), true).join() }
        return future
    }

    fun send(method: String, params: Map<String, Any?> = emptyMap()): JsonObject = call(method, params).get(30, TimeUnit.SECONDS)

    fun listen(listener: (String, JsonObject) -> Unit) { listeners.add(listener) }

    fun close() { socket.abort(); events.shutdownNow() }

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        message.append(data)
        if (last) {
            val json = JsonParser.parseString(message.toString()).asJsonObject
            message.setLength(0)
            val future = json.get("id")?.let { waiting.remove(it.asInt) }
            val error = json.getAsJsonObject("error")
            when {
                future != null && error != null -> future.completeExceptionally(IllegalStateException(error.get("message").asString))
                future != null -> future.complete(json.getAsJsonObject("result"))
                else -> events.execute { listeners.forEach { it(json.get("method").asString, json.getAsJsonObject("params")) } }
            }
        }
        webSocket.request(1)
        return null
    }
}

/** A page in headless Chromium; [component] tells where it is rendered. */
class JBCefBrowser : Disposable {
    private val folder = Files.createTempDirectory("mlai-chromium")
    private val process = ProcessBuilder(JBCefApp.chromium.toString(), "--headless", "--no-sandbox", "--disable-gpu",
        "--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
        "--remote-debugging-port=${System.getProperty("mlai.devtools.port", "0")}", "--user-data-dir=$folder", "about:blank")
        .redirectErrorStream(true).start().also { Runtime.getRuntime().addShutdownHook(Thread(it::destroy)) }
    /** The DevTools address, where a person or a driver can attach. */
    val devTools: String
    internal val page: DevTools
    val component: JPanel
    val cefBrowser = object : CefBrowser {
        // The url and line arguments are ignored here, unlike CEF, where they label the script in
        // error reports; the code goes out as a DevTools Runtime.evaluate whose result is not
        // awaited.
        override fun executeJavaScript(code: String, url: String?, line: Int) { page.call("Runtime.evaluate", mapOf("expression" to code)) }
    }
    val jbCefClient = JBCefClient(this)

    init {
        val output = process.inputStream.bufferedReader()
        val line = generateSequence { output.readLine() }.first { it.startsWith("DevTools listening on ") }
        Thread { output.forEachLine {} }.apply { isDaemon = true }.start()
        devTools = "http://" + URI(line.substringAfter(" on ")).authority
        val targets = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("$devTools/json/list")).build(),
            HttpResponse.BodyHandlers.ofString()).body()
        page = DevTools(JsonParser.parseString(targets).asJsonArray.map { it.asJsonObject }
            .first { it.get("type").asString == "page" }.get("webSocketDebuggerUrl").asString)
        page.send("Runtime.enable")
        // The panel holds only a label naming the DevTools address, while JCEF's component paints
        // the page itself.
        component = JPanel().apply {
            add(JLabel("The page is rendered by headless Chromium; attach at $devTools"))
            putClientProperty(JBCefBrowser::class.java, this@JBCefBrowser)
        }
    }

    fun loadURL(url: String) { page.send("Page.navigate", mapOf("url" to url)) }

    /** Evaluates expression in the page, awaiting a promise, and returns its value as text. */
    fun evaluate(expression: String): String {
        val result = page.send("Runtime.evaluate", mapOf("expression" to expression, "returnByValue" to true, "awaitPromise" to true))
        result.getAsJsonObject("exceptionDetails")?.let { throw IllegalStateException(it.toString()) }
        return result.getAsJsonObject("result").get("value")?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
    }

    override fun dispose() {
        page.close()
        process.destroy()
        process.waitFor(10, TimeUnit.SECONDS)
        folder.toFile().deleteRecursively()
    }
}

/** Calls from the page to the host through a DevTools binding. */
class JBCefJSQuery private constructor(private val browser: JBCefBrowser) : Disposable {
    class Response(val response: String?)

    private val name = "mlaiQuery_" + UUID.randomUUID().toString().replace("-", "")
    private val handlers = CopyOnWriteArrayList<(String) -> Response?>()

    init {
        browser.page.send("Runtime.addBinding", mapOf("name" to name))
        browser.page.listen { method, params ->
            if (method == "Runtime.bindingCalled" && params.get("name").asString == name) {
                val payload = params.get("payload").asString
                // Each handler's returned Response is dropped, so the page gets no answer, whereas
                // JCEF hands it to the page's success or failure callback.
                handlers.forEach { it(payload) }
            }
        }
    }

    fun addHandler(handler: (String) -> Response?) { handlers.add(handler) }

    /** The JavaScript that calls this query with the value of expression. */
    fun inject(expression: String) = "window.$name($expression)"

    override fun dispose() {
        handlers.clear()
        runCatching { browser.page.send("Runtime.removeBinding", mapOf("name" to name)) }
    }

    companion object {
        fun create(browser: JBCefBrowser) = JBCefJSQuery(browser)
    }
}

/** Pauses each document request and asks the handler whether to cancel it. */
class JBCefClient(private val browser: JBCefBrowser) {
    fun addRequestHandler(handler: CefRequestHandlerAdapter, cefBrowser: CefBrowser) {
        browser.page.listen { method, params ->
            if (method == "Fetch.requestPaused") {
                val id = params.get("requestId").asString
                val url = params.getAsJsonObject("request").get("url").asString
                // The frame is always null, user always true and redirect always false here, and
                // only document requests are paused, so the handler cannot tell these cases apart.
                if (handler.onBeforeBrowse(cefBrowser, null, CefRequest(url), true, false)) {
                    browser.page.call("Fetch.failRequest", mapOf("requestId" to id, "errorReason" to "Aborted"))
                } else browser.page.call("Fetch.continueRequest", mapOf("requestId" to id))
            }
        }
        browser.page.send("Fetch.enable", mapOf("patterns" to listOf(mapOf("resourceType" to "Document"))))
    }
}
