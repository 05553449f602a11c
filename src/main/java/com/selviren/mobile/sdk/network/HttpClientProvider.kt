/*
 * Builds one shared OkHttp client lazily, on first use, with retry on connection failure turned
 * on. The clients from newClient and builder are derived from it, so they inherit that retry
 * setting.
 */
package com.selviren.mobile.sdk.network

import okhttp3.OkHttpClient

internal object HttpClientProvider {
    private val clientHolder = lazy {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()
    }

    private val client get() = clientHolder.value

    fun newClient(): OkHttpClient =
        builder().build()

    fun builder(): OkHttpClient.Builder =
        client.newBuilder()

    fun getDefaultClient(): OkHttpClient = client
}
