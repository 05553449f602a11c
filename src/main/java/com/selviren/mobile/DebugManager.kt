/*
 * Holds debug hooks for page loading, message and resource logging, debug headers and a log
 * callback, all of which do nothing here, and getDebugHeaders always returns null. Its companion
 * computes the debug flags: debug mode needs both a debuggable host app and forced debug, and
 * forced debug is always false.
 */
package com.selviren.mobile

import android.content.Context
import android.content.pm.ApplicationInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.core.SdkController
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.di.SdkComponent

internal class DebugManager(component: SdkComponent?) {

    fun onPageStarted(commonSDKController: SdkController, webView: WebView, url: String) {}

    fun onPageFailed(commonSDKController: SdkController, webView: WebView, url: String) {}

    fun onPageFinished(commonSDKController: SdkController, webView: WebView, url: String) {}

    fun setLogCallback(callback: (String) -> Unit) {}

    fun logMessageResponse(message: WebViewMessage?) {}

    fun logMessage(message: WebViewMessage?) {}

    fun logResourceResponse(request: WebResourceRequest?) {}

    fun logResourceRequest(request: WebResourceRequest?) {}

    fun getDebugHeaders(context: Context): HashMap<String, String>? {
        return null
    }

    companion object {

        fun isForcedDebug(): Boolean {
            return false
        }

        fun isApplicationDebuggable(): Boolean {
            val application = KlarnaMobileSDKCommon.application
            // The flags are masked with FLAG_DEBUGGABLE; if the application or its info is null,
            // the flags count as 0, so the result is false.
            return ((application?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }

        fun isDebugEnabled(): Boolean {
            // isForcedDebug always returns false, so this is false whatever the app's debuggable
            // flag is.
            return isApplicationDebuggable() && isForcedDebug()
        }

    }

}
