// Stand-in for React Native's bridge: creates the maps that native modules hand to JavaScript.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()
}
