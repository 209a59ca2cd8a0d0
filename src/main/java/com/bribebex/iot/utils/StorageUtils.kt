/*
 * Wraps the private app_storage SharedPreferences: a missing int reads as 0 and a missing string
 * as null, and saves use apply, which updates memory at once and writes to disk in the background.
 */
package com.bribebex.iot.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 应用的SharedPreferences存储
 */
object StorageUtils {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app_storage", Context.MODE_PRIVATE)

    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun saveInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun saveString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }
}
