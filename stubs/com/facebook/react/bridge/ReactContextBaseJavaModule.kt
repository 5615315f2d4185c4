// Stand-in for React Native's bridge: the base of a native module that holds its context.
package com.facebook.react.bridge

/**
 * The context is not kept, unlike React Native, whose base class keeps it for
 * getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) :
    NativeModule {

    override fun invalidate() {
    }
}
