/*
 * The bridge's jobs through ClientService.dispatch against the service stand-in on loopback.
 */
package ai.ml.code

import ai.ml.code.Stand.call
import ai.ml.code.Stand.session
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Flow

/**
 * Each test reaches ClientService only through dispatch via Stand.call, against the one lazily
 * started loopback service in Stand, so tests that create projects add a System.nanoTime suffix to
 * keep names from clashing.
 */
class ClientServiceTest {
    /**
     * Reads the token kept in PasswordSafe under a key built from the service origin with user
     * "device"; it is null once the token has been cleared.
     */
    private fun stored() = PasswordSafe.instance.getPassword(CredentialAttributes("ML AI Code: ${Stand.service.origin}", "device"))

    /**
     * Passes when the block throws any Exception whose message equals message exactly; the
     * exception type is not checked.
     */
    private fun refused(message: String, block: () -> Unit) = assertEquals(message, assertThrows<Exception>(block).message)

    @Test
    fun `init is signed out without a call, login stores the token and a new client restores it`() {
        // Port 1 on loopback cannot answer, so init reporting signedIn false shows that it makes
        // no network call.
        System.setProperty("mlai.server", "https://127.0.0.1:1")
        assertFalse(call(ClientService(Stand.project()), "init").get("signedIn").asBoolean)
        val summary = Stand.signIn(Stand.client())
        assertTrue(summary.get("signedIn").asBoolean)
        assertTrue(stored()!!.startsWith("mlaid_"))
        // This fresh client never signs in, so the identity label can only come from the token
        // stored by the sign-in above.
        assertEquals("JetBrains", call(Stand.client(), "init").getAsJsonObject("identity").text("label"))
    }

    @Test
    fun `cancelLogin and a denied callback end a waiting sign-in`() {
        val client = Stand.client()
        val (waiting, _) = Stand.login(client)
        // Cancelling on the same client ends the dispatch still blocked in the pool, so the
        // earlier future fails.
        call(client, "cancelLogin")
        assertThrows<ExecutionException> { waiting.get() }
        val (denied, url) = Stand.login(client)
        // Splits the browser address's query into a map without URL-decoding, e.g.
        // "port=5123&state=ab" gives port to 5123 and state to ab.
        val query = URI(url).query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        // Plays the browser sending an access_denied error to the loopback callback with the
        // matching state.
        val page = Stand.browse("http://127.0.0.1:${query["port"]}/callback?state=${query["state"]}&error=access_denied")
        assertEquals("Sign-in cancelled. Return to your IDE.", page)
        assertTrue(assertThrows<ExecutionException> { denied.get() }.cause!!.message!!.endsWith("Sign-in cancelled"))
    }

    @Test
    fun `create, projects and select`() {
        val client = Stand.client().also { Stand.signIn(it) }
        refused("Use a GitHub repository URL") { call(client, "create", "repo" to "https://gitlab.com/acme/x") }
        val name = "pick" + System.nanoTime()
        call(client, "create", "repo" to "https://github.com/acme/$name")
        // Projects are selected by the last path segment of their repository URL, while the
        // summary labels them with the full URL.
        refused("Project not available") { call(client, "select", "name" to "missing") }
        assertEquals(name, call(client, "select", "name" to name).text("selected"))
        val summary = call(client, "projects")
        assertEquals(name, summary.text("selected"))
        assertTrue(summary.getAsJsonArray("projects").any { it.asJsonObject.text("label") == "https://github.com/acme/$name" })
    }

    @Test
    fun `a task runs, waits for approval and writes its file`() {
        val client = session()
        // A blank task fails Kotlin's require, whose default message is "Failed requirement.".
        refused("Failed requirement.") { call(client, "run", "task" to " ") }
        assertEquals("waiting", call(client, "run", "task" to "Add notes", "mode" to "approve").text("state"))
        val pending = call(client, "snapshot").getAsJsonObject("pending")
        // An id that doesn't match the pending approval is refused before anything is applied.
        refused("Approval changed. Refresh first.") { call(client, "approve", "id" to "stale", "approved" to true) }
        assertEquals("done", call(client, "approve", "id" to pending.text("id"), "approved" to true).text("state"))
        assertEquals("Add notes\n", call(client, "read", "path" to "TASK.md").text("content"))
        // A path that climbs out of the project folder is refused.
        refused("Invalid project file path") { call(client, "read", "path" to "../x") }
    }

    @Test
    fun `stop drops the pending approval`() {
        val client = session()
        call(client, "run", "task" to "Plan it", "mode" to "plan")
        val status = call(client, "stop")
        assertEquals("stopped", status.text("state"))
        assertNull(status.get("pending"))
    }

    @Test
    fun `architecture notes, and the trust gate on changes`() {
        val project = Stand.project()
        val client = session(project)
        assertEquals("overview", call(client, "architecture", "action" to "refresh").getAsJsonArray("notes")[0].asJsonObject.text("id"))
        assertTrue(call(client, "architecture", "action" to "get", "id" to "overview").text("content").contains("README.md"))
        // The flag is changed on the same Project the client holds after it was created, so trust
        // is checked on each call.
        project.trusted = false
        refused("Trust this project before running tasks or applying changes") { call(client, "architecture", "action" to "pin", "id" to "overview") }
        refused("Trust this project before running tasks or applying changes") { call(client, "run", "task" to "x") }
        // Listing is not behind the trust gate, and it still shows the one note.
        assertEquals(1, call(client, "architecture", "action" to "list").getAsJsonArray("notes").size())
    }

    @Test
    fun `web and report`() {
        call(Stand.client(), "web")
        assertEquals(Stand.service.origin, BrowserUtil.lastUrl)
        // A client that never signed in still gets the diagnostic report.
        val report = call(Stand.client(), "report").getAsJsonObject("report")
        assertEquals("mlai.diagnostic.v1", report.text("schema"))
        assertEquals("0.1.0", report.text("version"))
    }

    @Test
    fun `logout revokes the token, and warns when revocation fails`() {
        val client = Stand.client().also { Stand.signIn(it) }
        // The second client must restore the shared token before the first logs out, or it would
        // have nothing to revoke.
        val other = Stand.client().also { call(it, "init") }
        val summary = call(client, "logout")
        assertFalse(summary.get("signedIn").asBoolean)
        assertNull(summary.get("warning"))
        assertNull(stored())
        // The token was already revoked by the first logout, so this revocation fails and the
        // client still signs out but warns.
        assertTrue(call(other, "logout").text("warning").startsWith("Signed out here. Remote revocation could not be confirmed"))
    }

    @Test
    fun `a 401 clears the session and the stored token`() {
        val client = session()
        // Revokes the token directly on the service with a bearer POST, outside the client.
        Stand.browse("${Stand.service.origin}/api/clients", stored(), """{"action":"revoke"}""")
        assertEquals(401, assertThrows<ClientRequestException> { call(client, "projects") }.status)
        assertNull(stored())
        // The 401 also drops the selected project, so snapshot asks for one again.
        refused("Choose a cloud project first") { call(client, "snapshot") }
    }

    @Test
    fun `a server that needs a newer client, or disables this one, is refused`() {
        refused("Update this client to use this server") { call(Stand.client(s = Stand.start(2, 2)), "projects") }
        refused("This client is temporarily disabled. Use the web app.") { call(Stand.client(s = Stand.start(disabled = listOf("jetbrains"))), "projects") }
    }

    @Test
    fun `a response over the limit fails`() {
        val subscriber = BoundedBodySubscriber(4)
        // A no-op subscription lets the test feed onNext by hand.
        subscriber.onSubscribe(object : Flow.Subscription { override fun request(n: Long) {}; override fun cancel() {} })
        // Five bytes against a limit of 4 must fail the body.
        subscriber.onNext(listOf(ByteBuffer.wrap("12345".toByteArray())))
        val error = assertThrows<ExecutionException> { subscriber.body.toCompletableFuture().get() }
        assertEquals("Server response exceeds the client limit", error.cause!!.message)
    }
}
