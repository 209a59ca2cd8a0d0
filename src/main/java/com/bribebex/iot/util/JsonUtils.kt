/*
 * Converts an org.json JSONObject into nested Kotlin maps and lists: convert recurses into objects
 * and arrays and turns JSONObject.NULL into null, and the LinkedHashMap keeps keys in the order
 * keys() yields them.
 */
package com.bribebex.iot.util

import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {
    /**
     * JSONObject转Map，嵌套的对象和数组一并转换
     */
    fun jsonObjectToMap(jsonObject: JSONObject): Map<String?, Any?> {
        val map = LinkedHashMap<String?, Any?>()
        for (key in jsonObject.keys()) {
            map[key] = convert(jsonObject.get(key))
        }
        return map
    }

    private fun convert(value: Any?): Any? = when (value) {
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
