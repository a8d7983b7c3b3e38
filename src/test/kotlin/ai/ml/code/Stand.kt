/*
 * Test helpers: the service stand-in on loopback, clients that trust it, and the user's browser.
 */
package ai.ml.code

import com.google.gson.JsonObject
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import service.ServiceStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object Stand {
    val service by lazy { start() }
    val pool = Executors.newCachedThreadPool()

    fun start(protocol: Int = 1, minimum: Int = 1, disabled: List<String> = emptyList()) =
        ServiceStandIn(0, Files.createTempDirectory("mlai-service"), protocol, minimum, disabled)

    private fun trust(s: ServiceStandIn) = SSLContext.getInstance("TLS").apply {
        val store = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(s.trustStore).use { load(it, "changeit".toCharArray()) } }
        init(null, TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
    }

    fun project(trusted: Boolean = true) = Project(Files.createTempDirectory("mlai-project").toString(), trusted)

    /** A client of s, as the IDE starts one with mlai.server and the trust store set. */
    fun client(project: Project = project(), s: ServiceStandIn = service): ClientService {
        System.setProperty("mlai.server", s.origin)
        SSLContext.setDefault(trust(s))
        return ClientService(project)
    }

    /** Starts a sign-in and returns it with the address it gives the browser. */
    fun login(client: ClientService): Pair<Future<JsonObject>, String> {
        BrowserUtil.lastUrl = null
        val result = pool.submit<JsonObject> { client.dispatch("login", JsonObject()) }
        while (BrowserUtil.lastUrl == null) Thread.sleep(20)
        return result to BrowserUtil.lastUrl!!
    }

    /** Opens url as the user's browser would, following redirects, and returns the page. */
    fun browse(url: String, bearer: String? = null, body: String? = null): String =
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build().send(
            HttpRequest.newBuilder(URI(url)).apply {
                bearer?.let { header("Authorization", "Bearer $it") }
                body?.let { POST(HttpRequest.BodyPublishers.ofString(it)) }
            }.build(), HttpResponse.BodyHandlers.ofString()).body()

    fun signIn(client: ClientService): JsonObject = login(client).let { (result, url) -> browse(url); result.get() }

    /** A signed-in client with a new project of its own selected. */
    fun session(project: Project = project()): ClientService {
        val client = client(project).also { signIn(it) }
        val name = "repo" + System.nanoTime()
        call(client, "create", "repo" to "https://github.com/acme/$name")
        call(client, "select", "name" to name)
        return client
    }

    fun call(client: ClientService, method: String, vararg args: Pair<String, Any?>) = client.dispatch(method, obj(*args))
}
