/*
 * Holds three nullable client token fields that Gson maps to and from snake_case JSON keys.
 */
package com.selviren.mobile.sdk.analytics.payloads

import com.google.gson.annotations.SerializedName

internal data class ClientTokenPayload(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("purchase_country") val purchaseCountry: String?,
    @SerializedName("merchant_name") val merchantName: String?,
)
