package com.selviren.mobile.sdk.checkout

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import com.selviren.mobile.DebugManager
import com.selviren.mobile.R
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.callback.KlarnaEventCallback
import com.selviren.mobile.sdk.api.checkout.KlarnaCheckoutView
import com.selviren.mobile.sdk.api.component.KlarnaComponent
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.CheckoutComponents
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.delegates.ApiFeaturesDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ComponentStatusDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ExperimentsDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ExternalAppDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ExternalBrowserDelegate
import com.selviren.mobile.sdk.core.natives.delegates.HandshakeDelegate
import com.selviren.mobile.sdk.core.natives.delegates.HttpRequestDelegate
import com.selviren.mobile.sdk.core.natives.delegates.InternalBrowserDelegate
import com.selviren.mobile.sdk.core.natives.delegates.LoggingDelegate
import com.selviren.mobile.sdk.core.natives.delegates.MerchantEventDelegate
import com.selviren.mobile.sdk.core.natives.delegates.MerchantMessageDelegate
import com.selviren.mobile.sdk.core.natives.delegates.PersistenceDelegate
import com.selviren.mobile.sdk.core.natives.delegates.SDKMovingFullscreenDelegate
import com.selviren.mobile.sdk.core.natives.delegates.SandboxInternalBrowserDelegate
import com.selviren.mobile.sdk.core.natives.delegates.SeparateFullscreenDelegate
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.core.webview.KlarnaWebView
import com.selviren.mobile.sdk.core.webview.clients.CheckoutWebChromeClient
import com.selviren.mobile.sdk.core.webview.clients.CheckoutWebViewClient
import com.selviren.mobile.sdk.core.SdkController
import com.selviren.mobile.sdk.errors.AnalyticsManager
import com.selviren.mobile.sdk.internal.analytics.SdkErrors
import com.selviren.mobile.sdk.internal.analytics.event.AnalyticsEvent
import com.selviren.mobile.sdk.internal.analytics.payloads.general.callback.EventCallbackPayload
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.internal.component.logEvent
import com.selviren.mobile.sdk.internal.component.newEventBuilder
import com.selviren.mobile.sdk.internal.integration.IntegrationComponents
import com.selviren.mobile.sdk.internal.logging.logDebug
import com.selviren.mobile.sdk.internal.logging.logError
import com.selviren.mobile.sdk.internal.remote.controllers.assets.AssetsController
import com.selviren.mobile.sdk.internal.remote.controllers.assets.AssetsControllerImpl
import com.selviren.mobile.sdk.internal.remote.controllers.config.manager.ConfigLocations
import com.selviren.mobile.sdk.internal.util.ComponentReference
import java.lang.ref.WeakReference

/**
 * The controller class for the internal WebView.
 * @param checkoutView the instance of [KlarnaCheckoutView].
 */
class CheckoutController(
    checkoutView: KlarnaCheckoutView,
    integration: IntegrationComponents = IntegrationComponents(false)
) : SdkComponent {
    override val klarnaComponent by ComponentReference<KlarnaComponent>(checkoutView)

    override var analyticsManager: AnalyticsManager =
        AnalyticsManager(this, SdkErrors.Factory.create(this))

    override val configManager = ConfigLocations.create(this)

    /**
     * Add assets controller
     */
    override val assetsController: AssetsController = AssetsControllerImpl(this)

    /**
     * Add debug manager.
     */
    override val debugManager: DebugManager = DebugManager(this)

    /**
     * Add options controller.
     */
    override val optionsController =
        OptionsController(integration)

    /**
     * Add permission controller.
     */
    override val permissionsController = PermissionsController(this)

    /**
     * Add experiments manager.
     */
    override val experimentsManager: ExperimentsManager =
        ExperimentsManager(this)

    /**
     * Add feature flags manager.
     */
    override val apiFeaturesManager: ApiFeaturesManager =
        ApiFeaturesManager(this)

    internal var checkoutView: KlarnaCheckoutView? by ComponentReference<KlarnaCheckoutView>(checkoutView)

    /**
     * Set on every loadSnippet call; only the most recent snippet is kept.
     */
    private var snippet: String? = null
    private var loadTimer: Long = 0L

    /**
     * Falls back to webView.context when checkoutView is null. webView's own initializer reads
     * this getter, so checkoutView must stay declared above webView; otherwise the fallback would
     * read webView while it is still uninitialised.
     */
    val context: Context
        get() =
            checkoutView?.context ?: webView.context

    /**
     * The shared [WebView] that's initialised once in the lifecycle of a checkout flow.
     */
    val webView: WebView = KlarnaWebView(context)

    /**
     * The @link[SdkController] used to handle communication between native code &
     * the internal WebView.
     */
    val bridge = SdkController(this)

    /**
     * Custom @link[WebViewClient] that handles more complex loading/rendering
     * concerns than default functionality.
     */
    private val webViewClient = CheckoutWebViewClient(bridge, checkoutView)

    /**
     * Custom @link[WebChromeClient] for the internal WebView.
     */
    private val webChromeClient = CheckoutWebChromeClient(this)

    // Capability delegates
    private val externalAppDelegate = ExternalAppDelegate()
    private val handshakeDelegate = HandshakeDelegate()

    private val internalBrowserDelegate = InternalBrowserDelegate()
    private val sandboxInternalBrowserDelegate = SandboxInternalBrowserDelegate()
    private val externalBrowserDelegate = ExternalBrowserDelegate()
    private val persistenceDelegate = PersistenceDelegate()
    private val loggingDelegate = LoggingDelegate()
    private val sdkMovingFullscreenDelegate = SDKMovingFullscreenDelegate(true)
    private val separateFullscreenDelegate = SeparateFullscreenDelegate()
    private val experimentsDelegate = ExperimentsDelegate()
    private val apiFeaturesDelegate = ApiFeaturesDelegate()
    /**
     * This delegate holds the merchant event callback; eventCallback, setEventCallback and
     * clearEventCallback all read and write through it.
     */
    private val merchantMessageDelegate = MerchantMessageDelegate(null, this)
    private val componentStatusDelegate = ComponentStatusDelegate()
    private val httpRequestDelegate = HttpRequestDelegate()
    private val merchantEventDelegate = MerchantEventDelegate()

    /**
     * Configure the WebView with the necessary setting.
     */
    private fun configureWebView() {
        webView.setWebViewClient(webViewClient)
        webView.setWebChromeClient(webChromeClient)
        fitWebViewToParent(webView)
    }

    /**
     * Runs after every property declared above it. That order is why the bridge, the clients and
     * all the delegates already exist here. A delegate declared below this block would still be
     * null when registerDelegates() runs.
     */
    init {
        // Initiate the assets
        try {
            // Assets load only when an application context is available. A missing context or any
            // loading failure is logged and swallowed, so construction always continues.
            KlarnaMobileSDKCommon.getApplication()?.applicationContext
                ?: throw NullPointerException("Failed to retrieve application context")
            assetsController.loadAssets()
        } catch (error: Throwable) {
            logError("Failed to initialize assets, error: ${error.message}")
        }

        logEvent(
            newEventBuilder(this, AnalyticsEvent.CHECKOUT_CONTROLLER_INIT)
                .setView(checkoutView)
                .setWebView(webView)
        )

        // Initialise the SdkController
        bridge.addPrimaryOwnedWebView(webView, null)
        // Runs after the primary WebView has been added to the bridge.
        bridge.createFullscreenWebView()

        // Register the native checkout components
        bridge.registerIntegrationComponents(
            CheckoutComponents(
                WeakReference(checkoutView as ViewGroup?),
                WeakReference(webView)
            )
        )

        // Register the capability delegates
        registerDelegates()
    }

    /**
     * Register the capability delegates to the SdkController.
     */
    private fun registerDelegates() {
        bridge.registerDelegate(handshakeDelegate)
        bridge.registerDelegate(internalBrowserDelegate)
        bridge.registerDelegate(sandboxInternalBrowserDelegate)
        bridge.registerDelegate(externalAppDelegate)
        bridge.registerDelegate(persistenceDelegate)
        bridge.registerDelegate(externalBrowserDelegate)
        bridge.registerDelegate(loggingDelegate)
        bridge.registerDelegate(sdkMovingFullscreenDelegate)
        bridge.registerDelegate(separateFullscreenDelegate)
        bridge.registerDelegate(experimentsDelegate)
        bridge.registerDelegate(apiFeaturesDelegate)
        bridge.registerDelegate(merchantMessageDelegate)
        bridge.registerDelegate(componentStatusDelegate)
        bridge.registerDelegate(httpRequestDelegate)
        bridge.registerDelegate(merchantEventDelegate)
    }

    /**
     * Prepare a [WebViewMessage] with the type "actionToComponent"
     * @param actionType the "actionType" string that will get added to the message's body.
     * @return returns a ready to use WebViewMessage.
     */
    private fun createActionMessage(actionType: String): WebViewMessage {
        // Each message gets a fresh id, so repeated "resume" or "suspend" actions are distinct
        // messages.
        return WebViewMessage(
            action = "actionToComponent",
            targetElement = "Native",
            originElement = "KCO",
            uniqueIdentifier = WebViewMessage.generateId(),
            body = mapOf("actionType" to actionType)
        )
    }

    /**
     * Loads a new [String] snippet in the shared [WebView], attaching the [WebView]
     * to the checkout view first if it has no parent yet.
     * @param snippet the new [String] snippet to load.
     */
    fun loadSnippet(snippet: String) {
        // Attach the WebView if it isn't attached yet.
        if (webView.parent == null) {
            // Clients and layout params are applied only while the WebView has no parent. If
            // checkoutView is null, the WebView stays detached and this branch runs again on the
            // next load.
            configureWebView()
            checkoutView?.addView(webView)
        }

        this.snippet = snippet

        // The timestamp is formatted into the base URL, so loads in different milliseconds get
        // different base URLs. The same value is kept in loadTimer.
        loadTimer = System.currentTimeMillis()

        val baseUrl = context.getString(R.string.checkout_base_url, loadTimer)
        // The same URL is passed as the history URL, so the history entry matches the base URL.
        webView.loadDataWithBaseURL(baseUrl, snippet, "text/html", "utf-8", baseUrl)
        logDebug("Loaded snippet in webview")
    }

    /**
     * Sends a "resume" [WebViewMessage] to the shared [WebView]
     */
    fun resume() {
        bridge.sendMessage(createActionMessage(actionType = "resume"))
    }

    /**
     * Sends a "suspend" [WebViewMessage] to the shared [WebView]
     */
    fun suspend() {
        bridge.sendMessage(createActionMessage(actionType = "suspend"))
    }

    val eventCallback: KlarnaEventCallback?
        get() = merchantMessageDelegate.eventCallback

    /**
     * Clears the current [KlarnaEventCallback] listener
     * @param klarnaCheckoutViewCallback the [KlarnaEventCallback] instance to clear if it's already set.
     */
    fun clearEventCallback(klarnaCheckoutViewCallback: KlarnaEventCallback) {
        // Clears only when the given instance equals the one currently set. A caller holding an
        // older callback therefore cannot remove a newer one.
        if (merchantMessageDelegate.eventCallback == klarnaCheckoutViewCallback) {
            merchantMessageDelegate.eventCallback = null
        }
    }

    /**
     * Sets the provided [KlarnaEventCallback] instance
     * @param callback the [KlarnaEventCallback] instance.
     */
    fun setEventCallback(callback: KlarnaEventCallback?) {
        // Null is accepted and simply removes the callback. The EVENT_LISTENER_SET event is logged
        // either way.
        merchantMessageDelegate.eventCallback = callback

        logEvent(
            newEventBuilder(this, AnalyticsEvent.EVENT_LISTENER_SET)
                .setPayload(EventCallbackPayload("KlarnaEventCallback"))
        )
    }

    /**
     * Validate the return URL.
     * @param returnURL the return URL to validate.
     * @return the [Throwable] returned by the validation, if any.
     */
    fun checkReturnUrl(returnURL: String): Throwable? {
        return bridge.validateReturnURL(returnURL)
    }


    /**
     * Ensures the WebView is fitted to its parent
     * @param webView the [WebView] to fit to its parent.
     */
    private fun fitWebViewToParent(webView: WebView) {
        // Keeps any existing layout params. Otherwise the WebView fills its parent in both
        // directions.
        val layoutParams: ViewGroup.LayoutParams =
            webView.layoutParams ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        // A null parent takes the else branch, which only stores the params; the view's later
        // addView uses them. An existing ViewGroup parent gets the WebView removed and re-added,
        // so the params are applied through that parent.
        webView.parent.let {
            if (it is ViewGroup) {
                it.removeView(webView)
                it.addView(webView, layoutParams)
            } else {
                webView.layoutParams = layoutParams
            }
        }

        // Requested in both branches so the new params take effect.
        webView.requestLayout()
    }
}
