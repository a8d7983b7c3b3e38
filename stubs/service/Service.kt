// Stand-in for the remote service (sign-in, accounts and cloud workspaces that run tasks): an
// in-memory HTTPS server on 127.0.0.1, written from ClientService's calls. Its self-signed
// certificate for 127.0.0.1 is made at its start, with a trust store beside it (password changeit).
package service

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A refusal: the status and the error text sent back. */
class Refusal(val status: Int, message: String) : Exception(message)

class Workspace(val name: String, val repo: String, val token: String) {
    val files = linkedMapOf("README.md" to "# $name\n")
    val notes = linkedMapOf<String, JsonObject>()
    val requests = mutableSetOf<String>()
    val log = mutableListOf<String>()
    var state = "idle"; var task = ""; var mode = ""
    var pending: JsonObject? = null
}

class ServiceStandIn(port: Int, folder: Path, private val protocol: Int = 1, private val minimumProtocol: Int = 1,
                     private val disabled: List<String> = emptyList()) {
    /** The trust store that holds this start's certificate. */
    val trustStore: Path = folder.resolve("truststore.p12")
    private val random = SecureRandom()
    private val codes = mutableMapOf<String, JsonObject>()
    private val sessions = mutableMapOf<String, JsonObject>()
    private val workspaces = mutableListOf<Workspace>()
    val origin: String

    init {
        val keyStore = folder.resolve("keystore.p12")
        Files.createDirectories(folder)
        Files.deleteIfExists(keyStore)
        val keytool = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
            .redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keyStore).use { load(it, PASSWORD) } }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("service", keys.getCertificate("service")) }
            .let { trust -> Files.newOutputStream(trustStore).use { trust.store(it, PASSWORD) } }
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        origin = "https://127.0.0.1:${server.address.port}"
    }

    private fun answer(exchange: HttpExchange) {
        var status = 200
        val reply = try {
            route(exchange)
        } catch (e: Refusal) {
            status = e.status; obj("error" to e.message)
        } catch (e: Exception) {
            status = 400; obj("error" to "Bad request")
        }
        reply.get("location")?.let { status = 302; exchange.responseHeaders.set("Location", it.asString) }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JsonObject {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/clients/auth") return signIn(exchange)
        if (exchange.requestMethod == "GET" && path == "/api/clients")
            return obj("protocol" to protocol, "minimumProtocol" to minimumProtocol, "disabled" to disabled)
        val body = if (exchange.requestMethod == "POST")
            JsonParser.parseString(exchange.requestBody.readAllBytes().decodeToString()).asJsonObject else JsonObject()
        val action = body.get("action")?.asString
        if (path == "/api/clients" && action == "exchange") return exchange(body)
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val session = sessions[bearer]?.takeIf { Instant.parse(it.get("expires").asString) > Instant.now() }
            ?: throw Refusal(401, "Sign in again")
        return when {
            path == "/api/clients" && action == "identity" -> session
            path == "/api/clients" && action == "revoke" -> { sessions.remove(bearer); obj("ok" to true) }
            path == "/api/account" -> obj("workspaces" to workspaces.map { mapOf("name" to it.name, "label" to it.repo.ifEmpty { it.name }, "repo" to it.repo, "token" to it.token) })
            path == "/api/workspace" && action == "create" -> create(body.get("repo")?.asString.orEmpty())
            path == "/api/workspace" -> workspace(find(body), action, body)
            path == "/api/architecture" -> architecture(find(body), action, body)
            else -> throw Refusal(404, "Not found")
        }
    }

    /** As a signed-in user who approves: redirects to the client's loopback callback with a fresh code. */
    private fun signIn(exchange: HttpExchange): JsonObject {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val (port, state, challenge, surface, label) = listOf("port", "state", "challenge", "surface", "label").map {
            query[it]?.takeIf(String::isNotEmpty) ?: throw Refusal(400, "Missing $it")
        }
        val code = text(48)
        codes[code] = obj("challenge" to challenge, "surface" to surface, "label" to label,
            "expires" to Instant.now().plusSeconds(300).toString())
        return obj("location" to "http://127.0.0.1:${port.toInt()}/callback?state=${URLEncoder.encode(state, "UTF-8")}&code=$code")
    }

    /** Trades an issued, unused and unexpired code whose challenge the verifier hashes to for a token. */
    private fun exchange(body: JsonObject): JsonObject {
        val issued = codes.remove(body.get("code")?.asString)
        val verifier = body.get("verifier")?.asString.orEmpty()
        val hash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        if (issued == null || Instant.parse(issued.get("expires").asString) < Instant.now() || issued.get("challenge").asString != hash)
            throw Refusal(400, "Invalid sign-in code")
        val token = "mlaid_" + text(32)
        sessions[token] = obj("label" to issued.get("label").asString, "expires" to Instant.now().plusSeconds(30L * 86400).toString())
        return obj("token" to token, "surface" to issued.get("surface").asString)
    }

    private fun create(repo: String): JsonObject {
        val name = repo.trimEnd('/').substringAfterLast('/').ifEmpty { "project-${workspaces.size + 1}" }
        workspaces.add(Workspace(name, repo, "ws_" + text(24)))
        return obj("name" to name)
    }

    private fun find(body: JsonObject) =
        workspaces.firstOrNull { it.token == body.get("token")?.asString } ?: throw Refusal(404, "Unknown workspace")

    private fun status(w: Workspace) = obj("state" to w.state, "task" to w.task, "mode" to w.mode, "pending" to w.pending, "log" to w.log)

    private fun workspace(w: Workspace, action: String?, body: JsonObject): JsonObject {
        when (action) {
            "status" -> {}
            "run" -> if (w.requests.add(body.get("requestId").asString)) {
                w.task = body.get("task").asString; w.mode = body.get("mode").asString; w.log.add("run: ${w.task}")
                if (w.mode == "brief") finish(w, true)
                else { w.state = "waiting"; w.pending = obj("id" to text(12), "summary" to "Write TASK.md with the task") }
            }
            "approve" -> {
                if (w.pending?.get("id")?.asString != body.get("id")?.asString) throw Refusal(409, "No such approval")
                finish(w, body.get("approved").asBoolean)
            }
            "stop" -> { w.pending = null; w.state = "stopped"; w.log.add("stopped") }
            "read" -> {
                val path = body.get("path").asString
                return obj("path" to path, "content" to (w.files[path] ?: throw Refusal(404, "No such file")))
            }
            else -> throw Refusal(400, "Unknown action")
        }
        return status(w)
    }

    /** Ends the task, writing TASK.md when approved. */
    private fun finish(w: Workspace, approved: Boolean) {
        if (approved) w.files["TASK.md"] = w.task + "\n"
        w.pending = null; w.state = "done"; w.log.add(if (approved) "wrote TASK.md" else "rejected")
    }

    private fun architecture(w: Workspace, action: String?, body: JsonObject): JsonObject {
        val note = { w.notes[body.get("id")?.asString] ?: throw Refusal(404, "No such note") }
        when (action) {
            "list" -> {}
            "get" -> return note()
            "refresh" -> w.notes["overview"] = obj("id" to "overview", "title" to "Overview", "pinned" to (w.notes["overview"]?.get("pinned")?.asBoolean ?: false),
                "content" to w.files.entries.joinToString("\n", "Files:\n") { "- ${it.key} (${it.value.length} characters)" })
            "pin" -> note().addProperty("pinned", true)
            else -> throw Refusal(400, "Unknown action")
        }
        return obj("notes" to w.notes.values.map { mapOf("id" to it.get("id").asString, "title" to it.get("title").asString, "pinned" to it.get("pinned").asBoolean) })
    }

    /** size random bytes as unpadded URL-safe Base64. */
    private fun text(size: Int) = ByteArray(size).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = Gson().toJsonTree(mapOf(*pairs)).asJsonObject

    companion object {
        private val PASSWORD = "changeit".toCharArray()
    }
}

/** Starts the stand-in: arguments port (default 0) and folder (default target/service). */
fun main(args: Array<String>) {
    val service = ServiceStandIn(args.getOrElse(0) { "0" }.toInt(), Path.of(args.getOrElse(1) { "target/service" }),
        Integer.getInteger("mlai.service.protocol", 1), Integer.getInteger("mlai.service.minimumProtocol", 1),
        System.getProperty("mlai.service.disabled", "").split(',').filter(String::isNotEmpty))
    println("Service stand-in at ${service.origin}, trust store ${service.trustStore.toAbsolutePath()}")
}
