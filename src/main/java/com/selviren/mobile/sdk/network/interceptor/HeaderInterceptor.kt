/*
 * Adds a fixed set of headers to each request that passes through OkHttp, then hands the request
 * on down the chain.
 */
package com.selviren.mobile.sdk.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor(internal val headers: Map<String, List<String>>) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()

        headers.forEach {
            // addHeader appends rather than replaces, so a name mapped to two values, e.g. Accept
            // to [a, b], gives two Accept headers alongside any already present.
            it.value.forEach { v -> requestBuilder.addHeader(it.key, v) }
        }

        return chain.proceed(requestBuilder.build())
    }
}
