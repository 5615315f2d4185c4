// Stand-in for React Native's bridge: a map handed to JavaScript; the host reads it as a Map.
package com.facebook.react.bridge

/**
 * This class is a Map, so tests read it directly, whereas React Native's WritableMap is an
 * interface and not a Map.
 */
class WritableMap private constructor(private val contents: MutableMap<String, Any?>) :
    Map<String, Any?> by contents {

    constructor() : this(LinkedHashMap())

    fun putString(key: String, value: String?) {
        contents[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        contents[key] = value
    }

    fun putInt(key: String, value: Int) {
        contents[key] = value
    }

    fun putNull(key: String) {
        contents[key] = null
    }

    fun putMap(key: String, value: WritableMap?) {
        contents[key] = value
    }

    fun getBoolean(key: String): Boolean = contents[key] as Boolean

    override fun toString(): String = contents.toString()
}
