/*
 * Builds Gson JSON objects from key-value pairs and reads string fields with a fallback.
 */
@file:JvmName("ClientSecurityKt")

package ai.ml.code

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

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
