// Stand-in for React Native: hands out the one OkHttpClient that the app shares.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
    /**
     * A plain OkHttpClient, without the zero timeouts and cookie jar that React Native's provider
     * sets.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }

    @JvmStatic
    fun getOkHttpClient(): OkHttpClient = client
}
