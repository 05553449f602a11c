package com.selviren.mobile.sdk.constants

/**
 * Names of SDK integrations and external apps shared across the SDK.
 */
object BridgeNames {

    const val WILDCARD = "*"
    /**
     * NATIVE and ANDROID differ in capitalisation, and the two values are distinct,
     * non-interchangeable strings.
     */
    const val NATIVE = "Native"
    const val ANDROID = "android"

    const val KLARNA_PAYMENTS_WRAPPER = "KlarnaPaymentsWrapper"
    const val KLARNA_PAYMENTS = "KlarnaPayments"
    const val KCO = "KCO"
    const val SINT_SDK = "SINTSDK"
    const val KLARNA_POST_PURCHASE_WRAPPER = "KlarnaPostPurchaseWrapper"

    const val BANKID_URL_PREFIX = "bankid://"
    const val BANKID_BUS_PACKAGE = "com.bankid.bus"
}
