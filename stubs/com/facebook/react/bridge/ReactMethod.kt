// Stand-in for React Native's bridge: marks a native module method that JavaScript can call.
package com.facebook.react.bridge

/**
 * Lacks React Native's isBlockingSynchronousMethod option.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
