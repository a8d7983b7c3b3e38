/*
 * Connects an IDE project to a remote service through one JSON bridge. Every call enters through
 * dispatch, which checks size and project trust, then routes to a JSON request against the configured
 * origin. The session lives in volatile fields that login, refresh, logout, a 401 response and
 * dispose all write: token, identity, projects and the selected workspace. Sign-in opens the
 * browser and receives the redirect on a one-shot loopback server. The returned code is exchanged
 * for a device token, which is stored in PasswordSafe and read back by init.
 */
package ai.ml.code

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ClientService(private val project: Project) : Disposable {
    /**
     * Every API call, the sign-in page and the credential key are built from this one origin.
     */
    val origin = ClientSecurity.origin(System.getProperty("mlai.server") ?: ClientSecurity.DEFAULT_SERVER)

    /**
     * The key includes the origin, so a different origin gets a separate stored token.
     */
    private val attributes = CredentialAttributes("ML AI Code: $origin", "device")
    /**
     * Redirects are never followed, so a request cannot be sent on to another host.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    private val disposed = AtomicBoolean(false)
    /**
     * Allows only one sign-in at a time. It is set in login and cleared in login's finally block.
     */
    private val authenticating = AtomicBoolean(false)
    @Volatile private var token: String? = null
    @Volatile private var identity: JsonObject? = null
    @Volatile private var projects: List<JsonObject> = emptyList()
    @Volatile private var selected: JsonObject? = null
    @Volatile private var loginServer: HttpServer? = null
    /**
     * Kept so that cancelLogin and dispose can cancel a sign-in that is still waiting.
     */
    @Volatile private var loginFuture: CompletableFuture<JsonObject>? = null

    /**
     * Sends a GET when body is null and a POST otherwise. It returns the parsed JSON object only
     * for a 2xx status.
     */
    private fun request(path: String, body: JsonObject? = null, authenticated: Boolean = true): JsonObject {
        if (disposed.get()) throw IllegalStateException("Client has closed")
        // The whole path must match. "/api/workspace" passes, but a path with a dot, a query
        // string or uppercase letters is rejected before any URL is built.
        require(Regex("/api/[a-z0-9/_-]+").matches(path)) { "Invalid API path" }
        val builder = HttpRequest.newBuilder(URI("$origin$path"))
            .timeout(Duration.ofSeconds(45))
            .header("Content-Type", "application/json")
            .header("X-MLAI-Client", "jetbrains")
            .header("X-MLAI-Version", "0.1.0")
            .header("X-MLAI-Protocol", "1")
        // A missing token throws here, before anything is sent.
        if (authenticated) builder.header("Authorization", "Bearer ${token ?: throw IllegalStateException("Sign in first")}")
        if (body == null) builder.GET() else builder.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        // Response bodies are read through a size-limited subscriber
        val response = http.send(builder.build()) { BoundedBodySubscriber() }
        // The body is parsed before the status is checked, so an error response can supply its
        // message. A body that is not a JSON object gives the generic unreadable error instead.
        val parsed = try {
            JsonParser.parseString(response.body()).asJsonObject
        } catch (e: Exception) {
            throw IllegalStateException("The server returned an unreadable response")
        }
        if (response.statusCode() !in 200..299) {
            // A 401 clears the whole session and the stored credential. The removal is wrapped in
            // runCatching so that a storage failure cannot hide the request error.
            if (response.statusCode() == 401) {
                token = null; identity = null; projects = emptyList(); selected = null
                runCatching { PasswordSafe.instance.setPassword(attributes, null) }
            }
            throw ClientRequestException(
                ClientSecurity.safeMessage(parsed.text("error", "Request failed")),
                response.statusCode())
        }
        return parsed
    }

    /**
     * Adds the action and the selected workspace's token to data, which changes the object passed
     * in, and then posts it.
     */
    private fun ws(action: String, data: JsonObject = JsonObject()): JsonObject {
        data.addProperty("action", action)
        val workspaceToken = selected?.text("token")
            ?: throw IllegalStateException("Choose a cloud project first")
        data.addProperty("token", workspaceToken)
        return request("/api/workspace", data)
    }

    /**
     * Builds the state object sent back to the bridge. Each project's label falls back from label
     * to repo to name.
     */
    private fun summary(): JsonObject {
        val list = JsonArray()
        projects.forEach { project ->
            list.add(obj(
                "name" to project.text("name"),
                "label" to project.text("label", project.text("repo", project.text("name"))),
                "repo" to project.text("repo")
            ))
        }
        return obj(
            "signedIn" to (identity != null),
            "identity" to identity?.let { obj("label" to it.text("label"), "expires" to it.get("expires")) },
            "projects" to list,
            "selected" to selected?.text("name"),
            "surface" to "jetbrains",
            "reviewAvailable" to true,
            "localAvailable" to false
        )
    }

    /**
     * The protocol check is made without authentication. Only after it passes are the identity and
     * account fetched with the token.
     */
    private fun refresh(): JsonObject {
        val protocol = request("/api/clients", null, false)
        val current = protocol.get("protocol")?.asInt
        // The server must report protocol 1. A missing minimumProtocol counts as 1, so only
        // servers that require more than 1 are refused.
        require(current == 1 && (protocol.get("minimumProtocol")?.asInt ?: 1) <= 1) { "Update this client to use this server" }
        val disabled = protocol.getAsJsonArray("disabled")
        // A missing disabled array means this client is allowed.
        require(disabled?.none { it.asString == "jetbrains" } ?: true) {
            "This client is temporarily disabled. Use the web app."
        }
        identity = request("/api/clients", obj("action" to "identity"))
        val account = request("/api/account")
        projects = account.getAsJsonArray("workspaces")?.map { it.asJsonObject } ?: emptyList()
        val previous = selected?.text("name")
        // Keeps the previous selection if a project with the same name still exists. Otherwise it
        // takes the first project, or null when the list is empty.
        selected = projects.firstOrNull { it.text("name") == previous } ?: projects.firstOrNull()
        return summary()
    }

    private fun login(): JsonObject {
        // compareAndSet lets only one caller through, and any second caller fails at once.
        if (!authenticating.compareAndSet(false, true)) throw IllegalStateException("Sign-in is already open")
        val future = CompletableFuture<JsonObject>()
        loginFuture = future
        val random = SecureRandom()
        // 24 random bytes become 32 base64url characters without padding, which is the length the
        // callback regex requires. The 32-byte verifier becomes 43 characters.
        val state = randomText(random, 24)
        val verifier = randomText(random, 32)
        // Port 0 lets the system choose a free port. The callback checks the Host header against
        // this port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        loginServer = server
        val port = server.address.port
        // Loopback endpoint that receives the browser's sign-in redirect
        server.createContext("/callback") { exchange ->
            var status = 400
            var text = "Invalid or expired sign-in callback"
            var success: JsonObject? = null
            var cancelled = false
            // Any failed check throws, and the catch below swallows it. The browser then always
            // gets a reply, with the default 400 status and invalid-callback text.
            try {
                // Malformed percent-encoding gives an empty map, so the state check that follows
                // fails.
                val query = runCatching {
                    (exchange.requestURI.rawQuery ?: "").split('&').associate {
                        val parts = it.split('=', limit = 2)
                        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
                    }
                }.getOrDefault(emptyMap())
                require(exchange.requestMethod == "GET" && exchange.requestURI.path == "/callback" &&
                    exchange.requestHeaders.getFirst("Host") == "127.0.0.1:$port")
                val returnedState = query["state"].orEmpty()
                // MessageDigest.isEqual compares the state without stopping at the first byte that
                // differs.
                require(Regex("[A-Za-z0-9_-]{32}").matches(returnedState) &&
                    MessageDigest.isEqual(returnedState.toByteArray(), state.toByteArray()))
                val code = query["code"].orEmpty()
                // An access_denied error with no code counts as a cancel. It answers 200 and later
                // fails the future, so no token is stored.
                if (query["error"] == "access_denied" && code.isEmpty()) {
                    cancelled = true; status = 200; text = "Sign-in cancelled. Return to your IDE."
                } else {
                    // The code must be 50 to 3500 characters long and come with no error
                    // parameter.
                    require(!query.containsKey("error") && code.length in 50..3500)
                    // The verifier stays in this process. The browser URL carries only
                    // ClientSecurity.hash of it as the challenge.
                    val exchanged = request("/api/clients",
                        obj("action" to "exchange", "code" to code, "verifier" to verifier), false)
                    require(exchanged.text("token").startsWith("mlaid_") &&
                        exchanged.text("surface") == "jetbrains")
                    success = exchanged
                    status = 200; text = "ML AI Code is connected. Return to your IDE."
                }
            } catch (_: Exception) {}
            val bytes = text.toByteArray()
            exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            exchange.responseHeaders.set("Cache-Control", "no-store")
            exchange.responseHeaders.set("Referrer-Policy", "no-referrer")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // The future is completed only after the response has been written, so the browser
            // gets its page before login continues.
            success?.let { future.complete(it) }
            if (cancelled) future.completeExceptionally(IllegalStateException("Sign-in cancelled"))
        }
        return try {
            server.start()
            BrowserUtil.browse(
                "$origin/clients/auth?port=$port&state=$state&challenge=${ClientSecurity.hash(verifier)}&surface=jetbrains&label=JetBrains"
            )
            // Blocks the caller for up to 180 seconds. A timeout throws TimeoutException, and
            // cancelLogin or dispose makes get throw CancellationException.
            val completed = future.get(180, TimeUnit.SECONDS)
            // If the client was disposed while waiting, this throws and the token is never stored.
            check(!disposed.get())
            val savedToken = completed.text("token")
            PasswordSafe.instance.setPassword(attributes, savedToken)
            token = savedToken
            refresh()
        } finally {
            // Stops the server with no delay and resets the sign-in state, whatever the outcome,
            // so a new sign-in can start.
            server.stop(0); loginServer = null; loginFuture = null; authenticating.set(false)
        }
    }

    fun dispatch(method: String, args: JsonObject): JsonObject {
        if (disposed.get()) throw IllegalStateException("Client has closed")
        // Limits the serialized arguments to 50,000 characters.
        require(args.toString().length <= 50_000) { "Bridge request is too large" }
        // Calls that change anything are refused in an untrusted project. For architecture, only
        // refresh and pin count as changes.
        val mutating = ClientSecurity.MUTATIONS.contains(method) ||
            (method == "architecture" && args.text("action") in setOf("refresh", "pin"))
        if (mutating && !TrustedProjects.isProjectTrusted(project)) {
            throw IllegalStateException("Trust this project before running tasks or applying changes")
        }
        // init restores the stored token. With no token it returns the signed-out summary without
        // any network call.
        when (method) {
            "init" -> { token = PasswordSafe.instance.getPassword(attributes); return if (token == null) summary() else refresh() }
            "login" -> return login()
            "cancelLogin" -> { loginFuture?.cancel(true); return obj("ok" to true) }
            "projects" -> return refresh()
            "logout" -> {
                // Logout always clears the local state, even when remote revocation fails. Each
                // failure adds a warning to the summary instead of throwing.
                var warning: String? = null
                try { if (token != null) request("/api/clients", obj("action" to "revoke")) } catch (_: Exception) {
                    warning = "Signed out here. Remote revocation could not be confirmed; revoke this device in web Settings."
                }
                token = null; identity = null; projects = emptyList(); selected = null
                runCatching { PasswordSafe.instance.setPassword(attributes, null) }.onFailure {
                    warning = listOfNotNull(warning, "Local credential removal could not be confirmed. Revoke this device in web Settings.").joinToString(" ")
                }
                return summary().also { warning?.let { warning -> it.addProperty("warning", warning) } }
            }
            "select" -> {
                // The lookup is by name, and an unknown name leaves the current selection as it
                // was.
                selected = projects.firstOrNull { it.text("name") == args.text("name") }
                    ?: throw IllegalStateException("Project not available")
                return summary()
            }
            "create" -> {
                val repo = args.text("repo")
                require(repo.isEmpty() || Regex("https://github\\.com/[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+/?").matches(repo)) { "Use a GitHub repository URL" }
                request("/api/workspace", obj("action" to "create", "repo" to repo,
                    "profile" to "small", "fit" to true))
                return refresh()
            }
            "snapshot" -> return ws("status")
            "run" -> {
                val task = args.text("task")
                // The task must be non-blank and at most 30,000 characters long.
                require(task.isNotBlank() && task.length <= 30_000)
                val mode = args.text("mode", "approve")
                require(mode in setOf("approve", "plan", "brief"))
                return ws("run", obj("task" to task, "mode" to mode, "planApproval" to "guided",
                    "requestId" to UUID.randomUUID().toString()))
            }
            "approve" -> {
                // Fetches the status again and requires that the pending item's id still equals
                // the one being answered. This stops an approval from applying to a request that
                // has since changed.
                val status = ws("status")
                val pending = status.get("pending")?.takeIf { it.isJsonObject }?.asJsonObject
                require(pending != null && pending.text("id") == args.text("id")) { "Approval changed. Refresh first." }
                // approved must be a JSON boolean, so a string such as "true" is rejected.
                require(args.get("approved")?.isJsonPrimitive == true && args.getAsJsonPrimitive("approved").isBoolean)
                return ws("approve", obj("id" to args.text("id"), "approved" to args.get("approved")))
            }
            "stop" -> return ws("stop")
            "read" -> return ws("read", obj("path" to ClientSecurity.relative(args.text("path"))))
            "review" -> {
                val path = ClientSecurity.relative(args.text("path"))
                val content = ws("read", obj("path" to path)).text("content")
                // Only content of at most 500,000 characters with no NUL character reaches the
                // review editor.
                require(content.length <= 500_000 && !content.contains('\u0000'))
                return ReviewedEdit.show(project, path, content)
            }
            "architecture" -> {
                require(args.text("action") in setOf("list", "get", "refresh", "pin"))
                // A deep copy receives the token, so the caller's args are never changed.
                val body = args.deepCopy().also { copy ->
                    copy.addProperty("token", selected?.text("token") ?: throw IllegalStateException("Choose a project"))
                }
                return request("/api/architecture", body)
            }
            "web" -> { BrowserUtil.browse(origin); return obj("ok" to true) }
            "report" -> return obj("report" to ClientSecurity.report())
            else -> throw IllegalStateException("Unknown bridge operation")
        }
    }

    /**
     * disposed is set first, so new requests are rejected and a sign-in that is still waiting
     * fails at its check.
     */
    override fun dispose() {
        disposed.set(true)
        loginFuture?.cancel(true)
        loginServer?.stop(0)
        token = null; identity = null; projects = emptyList(); selected = null
    }

    /**
     * Fills size bytes from the shared SecureRandom and encodes them as unpadded URL-safe Base64.
     */
    private fun randomText(random: SecureRandom, size: Int) =
        ByteArray(size).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
}
