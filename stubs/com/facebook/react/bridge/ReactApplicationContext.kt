// Stand-in for React Native's bridge: the Android context of a React instance, with the
// JavaScript side's event listener that the host hands in when it creates it.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(
    base: Context,
    private val jsEventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter?
) : ContextWrapper(base) {

    // There is no activity here.
    val currentActivity: Activity? = null

    fun hasActiveReactInstance(): Boolean = jsEventEmitter != null

    /**
     * Hands back the given emitter cast to any requested type, whereas React Native returns that
     * JavaScript module.
     */
    fun <T> getJSModule(type: Class<T>): T = type.cast(jsEventEmitter)
}
