/*
 * Keeps one value in SharedPreferences as JSON; storing null clears it.
 */
package com.welredor.android.common

import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter

class Repository<T>(private val preferences: SharedPreferences, private val key: String, private val adapter: JsonAdapter<T>) {
    fun get(): T? = preferences.getString(key, null)?.let(adapter::fromJson)

    fun store(value: T?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putString(key, adapter.toJson(value))
        editor.apply()
    }
}
