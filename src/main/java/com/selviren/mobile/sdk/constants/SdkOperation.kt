package com.selviren.mobile.sdk.constants

import com.selviren.mobile.sdk.common.util.normalize

/**
 * Operations of the SDK, which can be looked up by name.
 */
enum class SdkOperation {
    Initialize,

    Load,

    LoadPaymentReview,

    Authorize,

    Reauthorize,

    Finalize;

    /**
     * Both sides pass through the same normalize, so any spelling that normalizes equally matches.
     * An unknown name gives null, and on a tie the earliest entry wins.
     */
    companion object {
        /**
         * Converts string containing operation to [SdkOperation] object, comparing normalized names.
         *
         * @return [SdkOperation] that corresponds to the string, or null if the string does not represent a known operation
         */
        fun fromName(name: String): SdkOperation? =
            values().find { it.name.normalize() == name.normalize() }
    }
}
