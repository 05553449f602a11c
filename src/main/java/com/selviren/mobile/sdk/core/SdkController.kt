/*
 * Coordinates one SDK session: it builds a communicator, a version controller, a WebView state
 * controller and a native-functions controller, then routes page preparation, WebView attachment
 * and messaging calls to them. Construction order matters because Kotlin runs property
 * initializers and init blocks top to bottom, so the first init sees only the communicator, the
 * version controller and sessionId. The native functions get the communicator and the state
 * controller only through weak references, so this controller's fields are what keep those objects
 * reachable. Each attach first goes through the state controller, and only a non-null managed
 * WebView is passed on to the native functions and logged.
 */
package com.selviren.mobile.sdk.core

import android.app.Activity
import android.webkit.WebView
import com.selviren.mobile.sdk.core.analytics.events.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.payloads.sdk.AnalyticsEventBuilder
import com.selviren.mobile.sdk.core.communication.Communicator
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.di.SdkComponent
import com.selviren.mobile.sdk.core.di.logEvent
import com.selviren.mobile.sdk.core.di.newEventBuilder
import com.selviren.mobile.sdk.core.log.logDebug
import com.selviren.mobile.sdk.core.log.logError
import com.selviren.mobile.sdk.core.natives.IntegrationComponents
import com.selviren.mobile.sdk.core.natives.NativeDeviceIdentifier
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate
import com.selviren.mobile.sdk.core.natives.version.SDKVersionController
import com.selviren.mobile.sdk.core.util.ComponentReference
import com.selviren.mobile.sdk.core.util.RandomUtil
import com.selviren.mobile.sdk.core.webview.WebViewRegistry
import com.selviren.mobile.sdk.core.webview.WebViewStateController
import com.selviren.mobile.sdk.core.webview.WebViewType
import java.lang.ref.WeakReference

internal class SdkController(parentComponent: SdkComponent) : SdkComponent {

    /**
     * Reads and writes go through the ComponentReference delegate, which gets the constructor's
     * parent as its starting value.
     */
    override var parentComponent by ComponentReference(parentComponent)

    private val communicator = Communicator(this)

    private val versionController = SDKVersionController(this)

    /**
     * A new random UUID is made for each controller instance and kept for its lifetime.
     */
    val sessionId: String = RandomUtil.UUID().toString()

    // Runs before the WebView state controller and the native functions are created
    init {
        apiFeaturesManager?.init()
        logEvent(this, newEventBuilder(this, AnalyticsEvent.CONTROLLER_INITIALIZED).withPayload(AnalyticsEventBuilder.createPayload(this)))
    }

    // Keeps track of the WebViews attached to this controller
    private val webViewController = WebViewStateController(this, WeakReference(communicator))

    /**
     * Only weak references are passed here; the strong references live in this controller's
     * communicator and webViewController fields.
     */
    private val nativeFunctions: NativeFunctionsController = NativeFunctionsController(
        communicatorRef = WeakReference(communicator),
        webViewStateControllerRef = WeakReference(webViewController)
    )

    init {
        // Assigned after the property initializer has run, so nativeFunctions is linked to this
        // controller before any public method can reach it.
        nativeFunctions.parentComponent = this
        // Runs last, after webViewController and nativeFunctions exist.
        versionController.checkVersion()
    }

    fun registerIntegrationComponents(components: IntegrationComponents) {
        nativeFunctions.registerIntegrationComponents(components)
    }

    /**
     * The analytics event is logged before prepare. Nothing is caught here, so an exception from
     * prepare reaches the caller, unlike in the attach methods.
     */
    fun prepareNewPage(webView: WebView) {
        logEvent(this, newEventBuilder(this, AnalyticsEvent.NEW_PAGE_WILL_LOAD).withWebView(webView))
        webViewController.prepare(webView)
    }

    fun attachPrimaryOwnedWebView(webView: WebView, url: String?) {
        // Any Throwable, Errors included, is caught and logged. If one is thrown partway, steps already
        // done, such as registration, stay in place, and the analytics event and debug log are
        // skipped.
        try {
            val managedWebView = webViewController.attachWebView(
                webView = webView,
                type = WebViewType.PRIMARYOWNED,
                url = url
            )
            // A null result means the state controller did not take the WebView; then nothing is
            // registered and only an error is logged.
            if (managedWebView != null) {
                // Register the managed WebView in the shared registry.
                WebViewRegistry.getInstance().register(managedWebView)

                // Unlike the unowned path, an owned WebView has already entered the shared
                // WebViewRegistry by the time the native functions receive it.
                nativeFunctions.addPrimaryOwnedWebView(managedWebView)

                logEvent(
                    component = this,
                    eventBuilder = newEventBuilder(this, AnalyticsEvent.ATTACH_WEB_VIEW).withWebView(webView),
                )

                logDebug("Added primary owned webView")
            } else {
                logError("Failed to add primary owned webView. Error: Failed adding the webView to state controller")
            }
        } catch (e: Throwable) {
            // Failures while attaching are logged
            logError("Failed to add primary owned webView. Error: ${e.message}")
        }
    }

    fun attachPrimaryUnownedWebView(webView: WebView) {
        // Like the owned path, every failure is caught and logged; the caller gets no signal.
        try {
            // No URL is passed on this path, and the WebView is not added to the WebViewRegistry.
            val managedWebView = webViewController.attachWebView(webView = webView, type = WebViewType.PRIMARYUNOWNED)
            if (managedWebView != null) {
                nativeFunctions.addPrimaryUnownedWebView(managedWebView)

                logEvent(
                    component = this,
                    eventBuilder = newEventBuilder(this, AnalyticsEvent.ATTACH_WEB_VIEW).withWebView(webView),
                )

                logDebug("Attached primary unowned webView")
            } else {
                logError("Failed to attach primary unowned webView. Error: Failed adding the WebView to state controller")
            }
        } catch (e: Throwable) {
            // Failures while attaching are logged
            logError("Failed to attach primary unowned webView. Error: ${e.message}")
        }
    }

    /**
     * Only the state controller is cleared; nativeFunctions is not called.
     */
    fun clearWebViews() {
        webViewController.clear()
    }

    fun openSandboxBrowser(activity: Activity, url: String): Boolean {
        return nativeFunctions.openSandboxBrowser(activity, url)
    }

    fun registerDelegate(delegate: NativeFunctionsDelegate) {
        nativeFunctions.registerDelegate(delegate)
    }

    fun createFullscreenWebView() {
        nativeFunctions.createFullscreenWebView()
    }

    /**
     * The Throwable is returned rather than thrown, so callers must check the result themselves.
     */
    fun validateReturnURL(returnURL: String): Throwable? {
        return nativeFunctions.validateReturnURL(returnURL)
    }

    /**
     * Messages go through nativeFunctions instead of going straight to the communicator.
     */
    fun sendMessage(message: WebViewMessage) {
        nativeFunctions.sendMessage(message)
    }

    companion object {
        /**
         * Needs no controller instance and returns whatever NativeDeviceIdentifier.get() gives.
         */
        fun getDeviceId(): String {
            return NativeDeviceIdentifier.get()
        }
    }
}
