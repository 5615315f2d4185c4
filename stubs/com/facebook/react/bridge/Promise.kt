// Stand-in for React Native's bridge: the promise a @ReactMethod settles for JavaScript.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
