/*
 * Reads typed fields from a string-to-string message map; a missing key gives null, except isFatal
 * and isPublic, which fall back to defaults.
 */
package com.selviren.mobile.sdk.params

import com.selviren.mobile.sdk.internal.util.GsonHolder
import com.selviren.mobile.sdk.logging.logError

fun Map<String, String>.getAction(): String? = get("action")

/**
 * toBoolean is true only for "true", ignoring case, so a present value such as "yes" gives false,
 * not null.
 */
fun Map<String, String>.getApproved(): Boolean? = get("approved")?.toBoolean()

/**
 * An empty token counts as absent and gives null.
 */
fun Map<String, String>.getAuthorizationToken(): String? = get("authorizationToken")?.takeIf { it.isNotEmpty() }

fun Map<String, String>.getError(): String? = get("error")

fun Map<String, String>.getMessage(): String? = get("message")

fun Map<String, String>.getFinalizeRequired(): Boolean? = get("finalizeRequired")?.toBoolean()

fun Map<String, String>.getInvalidFields(): List<String>? {
    return get("invalidFields")?.let { invalidFieldsStr ->
        try {
            // The value must be a JSON string array, e.g. ["email","zip"] gives [email, zip]; bad
            // JSON is logged and gives null.
            val array: Array<String> = GsonHolder.gson.fromJson(invalidFieldsStr, Array<String>::class.java)
            array.toList()
        } catch (error: Throwable) {
            logError("Failed to parse invalid field")
            null
        }
    }
}

fun Map<String, String>.isFatal(): Boolean {
    // A missing flag counts as fatal.
    return get("isFatal")?.toBoolean() ?: true
}

fun Map<String, String>.isPublic(): Boolean {
    return get("isPublic")?.toBoolean() ?: false
}

fun Map<String, String>.getShowForm(): Boolean? = get("showForm")?.toBoolean()
