/*
 * Validates server origins and project file paths, hashes text, masks credentials in messages and
 * builds a diagnostic report. Each check fails through require with IllegalArgumentException, so
 * callers get back either the accepted value or an exception.
 */
package ai.ml.code

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.net.URI
import java.security.MessageDigest
import java.util.Base64

object ClientSecurity {
    const val DEFAULT_SERVER = "https://code-server.example"
    val MUTATIONS = setOf("run", "approve", "create", "review", "applyReview")

    fun origin(value: String): String {
        val parsed = URI(value)
        // A bare trailing slash is accepted and stripped, while any other path, a query, a
        // fragment or user info rejects the origin.
        val trusted = parsed.scheme == "https" && !parsed.host.isNullOrEmpty() && parsed.userInfo == null
                && parsed.query == null && parsed.fragment == null && (parsed.path.isNullOrEmpty() || parsed.path == "/")
        require(trusted) { "Use a trusted HTTPS server origin without credentials, query or path" }
        return value.trimEnd('/')
    }

    fun relative(value: String): String {
        // Paths must be relative with non-empty segments, so a//b, ../x and .GIT/config all fail.
        val valid = value.isNotBlank() && value.length <= 1000 && !value.startsWith('/') && !value.contains('\\')
                && !value.contains(':') && '\u0000' !in value &&
                value.split('/').all { it.isNotEmpty() && it != ".." && !it.equals(".git", true) }
        require(valid) { "Invalid project file path" }
        return value
    }

    fun hash(value: String): String {
        // A SHA-256 digest is 32 bytes, which unpadded URL-safe Base64 renders as 43 characters.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))
    }

    // Masks credential-like tokens and caps the message length
    fun safeMessage(value: String): String = value
        .replace(Regex("mlaid_[A-Za-z0-9_.-]+|mlai_sk_[A-Za-z0-9]+|Bearer\\s+\\S+"), "[credential]")
        .take(1000)

    fun report() = obj(
        "schema" to "mlai.diagnostic.v1",
        "surface" to "jetbrains",
        "version" to "0.1.0",
        "os" to System.getProperty("os.name"),
        "arch" to System.getProperty("os.arch"),
        "protocol" to 1,
    )
}

/*
 * Builds Gson JSON objects from key-value pairs and reads string fields with a fallback.
 */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().also { root ->
    pairs.forEach { (key, value) ->
        when (value) {
            // Null becomes JSON null, numbers and booleans keep their JSON types, and any other
            // value is stored as its toString text.
            null -> root.add(key, JsonNull.INSTANCE)
            is JsonElement -> root.add(key, value)
            is Number -> root.addProperty(key, value)
            is Boolean -> root.addProperty(key, value)
            else -> root.addProperty(key, value.toString())
        }
    }
}

fun JsonObject.text(key: String, default: String = ""): String =
    get(key)?.takeIf { !it.isJsonNull }?.asString ?: default
