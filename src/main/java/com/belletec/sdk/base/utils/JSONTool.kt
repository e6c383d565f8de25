/*
 * Parses JSON with one shared Gson and turns parse errors into null instead of an exception. A
 * null or empty input also gives null, because Gson returns null for it.
 */
package com.belletec.sdk.base.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

object JSONTool {
    private val gson = Gson()

    /**
     * fromJson:空白或格式错误的JSON返回null
     */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        return try {
            gson.fromJson(json, clazz)
        } catch (e: JsonParseException) {
            null
        }
    }

    /**
     * stringToList:JSON数组转为List<String>,不是数组时返回null
     */
    fun stringToList(json: String?): List<String>? {
        return try {
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } catch (e: JsonParseException) {
            null
        }
    }
}
