// Working replacement of the engine's JSON helpers, on kotlinx.serialization: reads of a key of a JSON
// object with a default (a missing key, a null or a value of another type gives the default), and writes
// into two kinds of map under construction: the JsonElement maps that options and models write, and the
// plain maps (values: strings, numbers, maps, JsonElements) that a purchase writes.
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object JsonUtil {
    /** The value under [key] when [json] is an object holding it; a JSON null counts as absent. */
    @JvmStatic
    fun getElement(json: JsonElement?, key: String): JsonElement? =
        (json as? JsonObject)?.get(key)?.takeIf { it !is JsonNull }

    private fun primitive(json: JsonElement?, key: String) = getElement(json, key) as? JsonPrimitive

    @JvmStatic
    fun hasKey(json: JsonElement?, key: String): Boolean = (json as? JsonObject)?.containsKey(key) == true

    @JvmStatic
    fun getObject(json: JsonElement?, key: String): JsonObject? = getElement(json, key) as? JsonObject

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? = primitive(json, key)?.content

    @JvmStatic
    fun getBooleanOrNull(json: JsonElement?, key: String): Boolean? = primitive(json, key)?.booleanOrNull

    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = getBooleanOrNull(json, key) ?: default

    @JvmStatic
    fun getInt(json: JsonElement?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, default: Long): Long = primitive(json, key)?.longOrNull ?: default

    /** NaN, written as the NaN literal, reads back as NaN. */
    @JvmStatic
    fun getFloat(json: JsonElement?, key: String, default: Float): Float = primitive(json, key)?.floatOrNull ?: default

    /** A number with no default of its own: NaN when the key is missing. */
    @JvmStatic
    fun readFloat(json: JsonElement?, key: String): Float = getFloat(json, key, Float.NaN)

    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun stringify(json: JsonElement?): String? = json?.toString()

    // Writing into JsonElement maps

    @JvmStatic
    fun put(map: MutableMap<String, JsonElement>, key: String, value: String) {
        map[key] = JsonPrimitive(value)
    }

    /** A null value writes no key. */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value != null) put(map, key, value)
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
        map[key] = JsonPrimitive(value)
    }

    /** Writes no key when [value] equals [default], which a read with that default gives back. */
    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value != default) putBoolean(map, key, value)
    }

    @JvmStatic
    fun putBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        putBoolean(map, key, value, default)

    /** A null value writes no key. */
    @JvmStatic
    fun putBooleanOrNull(map: MutableMap<String, JsonElement>, key: String, value: Boolean?) {
        if (value != null) putBoolean(map, key, value)
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    /** Writes no key when [value] equals [default]. */
    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int, default: Int) {
        if (value != default) putInt(map, key, value)
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    /** Puts an object under [key] and returns its map: what is put in the map later shows in the object. */
    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val child = LinkedHashMap<String, JsonElement>()
        map[key] = JsonObject(child)
        return child
    }

    // Writing into plain maps

    /** The map under [key], put there first when [map] has none. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getOrCreateMap(map: MutableMap<String, Any?>, key: String): MutableMap<String, Any?> =
        map[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[key] = it }

    /** A null value writes no key. */
    @JvmStatic
    fun setString(map: MutableMap<String, Any?>, key: String, value: String?) {
        if (value != null) map[key] = value
    }

    @JvmStatic
    fun setInt(map: MutableMap<String, Any?>, key: String, value: Int) {
        map[key] = value
    }
}
