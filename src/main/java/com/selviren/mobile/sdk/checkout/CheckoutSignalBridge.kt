package com.selviren.mobile.sdk.checkout

import android.view.View
import com.selviren.mobile.sdk.KlarnaMobileSDKError
import com.selviren.mobile.sdk.api.callback.KlarnaEventCallback
import com.selviren.mobile.sdk.api.checkout.KlarnaCheckoutSignalListener
import com.selviren.mobile.sdk.internal.logging.logError
import com.selviren.mobile.sdk.internal.util.ComponentReference
import org.json.JSONObject

/**
 * A bridge between the [KlarnaEventCallback] interface used by the implementation, and the
 *  [KlarnaCheckoutSignalListener] used by the merchant.
 *  It's responsible for converting calls to the [KlarnaEventCallback] into calls to
 *  the stored [KlarnaCheckoutSignalListener].
 * @param signalListener the [KlarnaCheckoutSignalListener] handling the actual functionality.
 */
class CheckoutSignalBridge(signalListener: KlarnaCheckoutSignalListener?) : KlarnaEventCallback {
    /**
     * While no listener is set, errors and events are dropped without notice.
     */
    internal var signalListener: KlarnaCheckoutSignalListener? by ComponentReference<KlarnaCheckoutSignalListener>(signalListener)

    override fun onErrorOccurred(view: View, error: KlarnaMobileSDKError) {
        // error.message is expected to be a JSON object string. Any parse failure is logged rather
        // than thrown.
        val jsonObject = try {
            JSONObject(error.message)
        } catch (error: Throwable) {
            logError("Failed to parse JSON object from body: $error")
            null
        }

        // The error's name is used as the signal name. A message that is not JSON still produces a
        // signal, with a null payload.
        signalListener?.onSignal(error.name, jsonObject)
    }

    override fun onEvent(view: View, eventName: String, params: Map<String, Any?>) {
        val jsonObject = try {
            // A params map that JSONObject cannot convert yields a null payload instead of an
            // exception, so the event is still forwarded.
            JSONObject(params)
        } catch (error: Throwable) {
            logError("Failed to parse JSON object from body: $error")
            null
        }
        signalListener?.onSignal(eventName, jsonObject)
    }
}
