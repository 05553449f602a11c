package com.selviren.mobile.sdk.a.fullscreen

import android.animation.ObjectAnimator
import android.webkit.WebView
import com.selviren.mobile.sdk.api.OnCompletion
import com.selviren.mobile.sdk.api.hybrid.KlarnaFullscreenEventCallback
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.logging.logError
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.delegates.MovingFullscreenDelegate
import com.selviren.mobile.sdk.core.util.ComponentReference

/**
 * Class forwarding the message to the callback defined by the merchant.
 *
 * @param fullscreenEventCallback the callback defined by the merchant
 */
internal class FullscreenCallbackDelegate(fullscreenEventCallback: KlarnaFullscreenEventCallback?) : MovingFullscreenDelegate(false) {

    private val callbackDelegate = ComponentReference<KlarnaFullscreenEventCallback?>(fullscreenEventCallback)
    private var fullscreenCallback by callbackDelegate
    /**
     * Fixed at construction, so a callback that was never supplied (continue at once) is told
     * apart from one that was supplied but reads null later (stop).
     */
    private val isCallbackNull = fullscreenEventCallback == null

    /**
     * Forwards the message to the callback defined by the merchant, then after the response continues normal flow.
     *
     * @param message the message to be moved
     * @param nativeFunctionsController the controller providing access to relevant utility classes
     */
    override fun moveWebView(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val webView = message.wrapper?.webView
        if (webView != null) {
            val completion = OnCompletion {
                // Inside the lambda, this is the enclosing delegate, which the continuation uses
                // to respond.
                completeMoveWebView(message, webView, nativeFunctionsController, this)
            }
            if (isCallbackNull) {
                // With no merchant callback, the continuation runs synchronously on the calling
                // thread.
                completion.run()
            } else {
                if (fullscreenCallback == null) {
                    logError("moveWebView: Merchant's listener was deallocated. This should be reported to the merchant.")
                    // Returning without running the completion means no response is sent and the
                    // state is not advanced for this message.
                    return
                }
                // The flow only continues when the merchant invokes the completion; if it never
                // does, the message gets no response.
                fullscreenCallback?.didShowFullscreenContent(webView, completion)
            }
        } else {
            logError("moveWebView: Web view source in this message was lost. This should be reported to the merchant.")
        }
    }

    /**
     * Forwards the message to the callback defined by the merchant, then after the response continues normal flow.
     *
     * @param message the message to replace the overlay
     * @param nativeFunctionsController the controller providing access to relevant utility classes
     */
    override fun replaceOverlay(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val webView = message.wrapper?.webView
        if (webView != null) {
            val completion = OnCompletion {
                completeReplaceOverlay(nativeFunctionsController, message, this)
            }
            if (isCallbackNull) {
                completion.run()
            } else {
                if (fullscreenCallback == null) {
                    logError("replaceOverlay: Merchant's listener was deallocated. This should be reported to the merchant.")
                    return
                }
                fullscreenCallback?.willHideFullscreenContent(webView, completion)
            }
        } else {
            logError("replaceOverlay: Web view source in this message was lost. This should be reported to the merchant.")
        }
    }

    /**
     * Forwards the message to the callback defined by the merchant, then after the response continues normal flow.
     *
     * @param message the message provided
     * @param nativeFunctionsController the controller providing access to relevant utility classes
     */
    override fun replaceWebView(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val webView = message.wrapper?.webView
        if (webView != null) {
            val completion = OnCompletion {
                completeReplaceWebView(nativeFunctionsController, message, this)
            }
            if (isCallbackNull) {
                completion.run()
            } else {
                if (fullscreenCallback == null) {
                    logError("replaceWebView: Merchant's listener was deallocated. This should be reported to the merchant.")
                    return
                }
                fullscreenCallback?.willShowFullscreenContent(webView, completion)
            }
        } else {
            logError("replaceWebView: Web view source in this message was lost. This should be reported to the merchant.")
        }
    }

    /**
     * Forwards the message to the callback defined by the merchant, then after the response continues normal flow.
     *
     * @param message the stored message with a reference to the applied wrapper
     * @param nativeFunctionsController the controller providing access to relevant utility classes
     */
    override fun restoreWebView(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val webView = message.wrapper?.webView
        if (webView != null) {
            val completion = OnCompletion {
                completeRestoreWebView(nativeFunctionsController, message, this)
            }
            if (isCallbackNull) {
                completion.run()
            } else {
                if (fullscreenCallback == null) {
                    logError("restoreWebView: Merchant's listener was deallocated. This should be reported to the merchant.")
                    return
                }
                fullscreenCallback?.didHideFullscreenContent(webView, completion)
            }
        } else {
            logError(
                "restoreWebView: " +
                        "Web view source in this message was lost. This should be reported to the merchant."
            )
        }
    }

    /**
     * The continuations take the delegate as a parameter because they are not instance members.
     */
    internal companion object {

        /**
         * A continuation of [restoreWebView] in the normal flow.
         *
         * @param nativeFunctionsController the controller to properly update internal state
         * @param message the message that was sent from the WebView
         * @param delegate the delegate used to respond to the message
         */
        private fun completeRestoreWebView(
            nativeFunctionsController: NativeFunctionsController,
            message: WebViewMessage,
            delegate: FullscreenCallbackDelegate
        ) {
            // Clears the source recorded by completeReplaceWebView before advancing the state.
            nativeFunctionsController.setMovingFullscreenSourceComponent(null)
            nativeFunctionsController.moveToSuccessiveState(message)
            // Every continuation answers the web view with success once it has advanced the state.
            delegate.respond(true, message, nativeFunctionsController)
        }

        /**
         * A continuation of [replaceWebView].
         *
         * @param nativeFunctionsController the controller to properly update internal state
         * @param message the message that was sent from the WebView
         * @param delegate the delegate used to respond to the message
         */
        private fun completeReplaceWebView(
            nativeFunctionsController: NativeFunctionsController,
            message: WebViewMessage,
            delegate: FullscreenCallbackDelegate
        ) {
            // Records the sender as the moving fullscreen source, which completeRestoreWebView
            // clears again.
            nativeFunctionsController.setMovingFullscreenSourceComponent(message.sender)
            nativeFunctionsController.moveToSuccessiveState(message)
            delegate.respond(true, message, nativeFunctionsController)
        }

        /**
         * A continuation of [moveWebView].
         *
         * @param message the message that was sent from the WebView
         * @param view the web view providing source for the message
         * @param nativeFunctionsController the controller to properly update internal state
         * @param delegate the delegate used to respond to the message
         */
        private fun completeMoveWebView(
            message: WebViewMessage,
            view: WebView,
            nativeFunctionsController: NativeFunctionsController,
            delegate: FullscreenCallbackDelegate
        ) {
            // Optional parameters for scrolling the web view to the top, with or without animation
            val shouldScrollToTopString = message.params["shouldScrollToTop"] as String?
            val shouldScrollToTop = shouldScrollToTopString?.let { it == "true" } ?: false
            // Only the exact string "true" enables a flag; a missing parameter or any other value
            // such as "True" counts as false.
            val animatedString = message.params["animated"] as String?
            val animated = animatedString?.let { it == "true" } ?: false

            if (shouldScrollToTop) {
                if (animated) {
                    // Animates scrollY from the current offset to 0 over 400 ms. The state change
                    // and response below do not wait for the animation to finish.
                    ObjectAnimator.ofInt(view, "scrollY", view.scrollY, 0).apply {
                        duration = 400
                        start()
                    }
                } else {
                    // Keeps the horizontal offset and resets only the vertical one.
                    view.scrollTo(view.scrollX, 0)
                }
            }

            nativeFunctionsController.moveToSuccessiveState(message)
            delegate.respond(true, message, nativeFunctionsController)
        }

        /**
         * A continuation of [replaceOverlay].
         *
         * @param nativeFunctionsController the controller to properly update internal state
         * @param message the message that was sent from the WebView
         * @param delegate the delegate used to respond to the message
         */
        private fun completeReplaceOverlay(
            nativeFunctionsController: NativeFunctionsController,
            message: WebViewMessage,
            delegate: FullscreenCallbackDelegate
        ) {
            nativeFunctionsController.moveToSuccessiveState(message)
            delegate.respond(true, message, nativeFunctionsController)
        }
    }
}
