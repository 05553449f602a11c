/*
 * Lets any object log through KlarnaLogger and ignores the string it returns; formatLogMessage
 * puts the caller's simple class name before each message.
 */
package com.selviren.mobile.sdk.logging

fun Any.logDebug(message: String) {
    KlarnaLogger.debug(this, message)
}

fun Any.logError(message: String) {
    KlarnaLogger.error(this, message)
}

fun Any.logWarn(message: String) {
    KlarnaLogger.warn(this, message)
}

internal fun Any.formatLogMessage(message: String) = "${javaClass.simpleName}: $message"
