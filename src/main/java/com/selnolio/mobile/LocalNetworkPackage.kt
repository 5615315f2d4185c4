/*
 * Hands React Native a one-element list holding a LocalNetworkModule built on the given context;
 * TestHost's startModule reaches the module through it.
 */
package com.selnolio.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers LocalNetworkModule with React Native. */
class LocalNetworkPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(LocalNetworkModule(reactContext))
}
