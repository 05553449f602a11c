/*
 * Gathers the payloads that make up one analytics event and flattens them into a two-level string
 * map. The secondary constructor builds the five required payloads from a Component, an event name
 * and a level, and leaves every optional payload null. Callers can then assign optional payloads
 * through the mutable properties before calling toMap. toMap keys each non-null payload's valueMap
 * by that payload's payloadName.
 */
package com.selviren.mobile.sdk.analytics.payloads

import com.selviren.mobile.sdk.internal.analytics.events.EventLevel
import com.selviren.mobile.sdk.internal.analytics.payloads.model.BridgeMessagePayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.DevicePayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.ErrorPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.MerchantPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.MessageBridgePayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.MessagePayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.MessageQueueControllerPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.MetadataPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.PaymentViewPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.PaymentsErrorPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.SdkConfigPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.SdkPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.WebViewMessagePayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.WebViewPayload
import com.selviren.mobile.sdk.internal.analytics.payloads.model.WebViewWrapperPayload
import com.selviren.mobile.sdk.internal.component.Component

/**
 * Every property is a var, so the generated copy, equals and hashCode reflect whatever optional
 * payloads were assigned after construction.
 */
internal data class AnalyticsEventPayloads constructor(
    var metadata: MetadataPayload,
    var device: DevicePayload,
    var merchant: MerchantPayload,
    var sdk: SdkPayload,
    var sdkConfig: SdkConfigPayload,
    var messageBridge: MessageBridgePayload? = null,
    var webView: WebViewPayload? = null,
    var webViewWrapper: WebViewWrapperPayload? = null,
    var message: MessagePayload? = null,
    var webViewMessage: WebViewMessagePayload? = null,
    var bridgeMessage: BridgeMessagePayload? = null,
    var paymentView: PaymentViewPayload? = null,
    var messageQueueControllerPayload: MessageQueueControllerPayload? = null,
    var errorPayload: ErrorPayload? = null,
    var paymentsErrorPayload: PaymentsErrorPayload? = null,
) {
    /**
     * A null component is passed unchanged to MetadataPayload.create and SdkConfigPayload.create.
     * The safe-call chain gives SdkPayload.create a null integration when either component or its
     * optionsController is null.
     */
    constructor(component: Component?, name: String, level: EventLevel) : this(
        metadata = MetadataPayload.create(name, level, component),
        device = DevicePayload.create(),
        merchant = MerchantPayload.create(),
        sdk = SdkPayload.create(component?.optionsController?.integration),
        sdkConfig = SdkConfigPayload.create(component)
    )

    /**
     * Converts the payloads to a map keyed by each payload's name.
     */
    fun toMap(): Map<String, Map<String, String>> {
        // mutableMapOf keeps insertion order, so the result iterates in the order of the
        // assignments below. If two payloads report the same payloadName, the later assignment
        // replaces the earlier entry.
        val map: MutableMap<String, Map<String, String>> = mutableMapOf()

        // Analytics payloads
        map[metadata.payloadName()] = metadata.valueMap()
        map[device.payloadName()] = device.valueMap()
        map[merchant.payloadName()] = merchant.valueMap()
        map[sdk.payloadName()] = sdk.valueMap()
        map[sdkConfig.payloadName()] = sdkConfig.valueMap()

        // Optional analytics payloads
        messageBridge?.apply {
            // A null optional payload adds no key at all, rather than an entry with an empty inner
            // map.
            map[payloadName()] = valueMap()
        }
        webView?.apply {
            map[payloadName()] = valueMap()
        }
        webViewWrapper?.apply {
            map[payloadName()] = valueMap()
        }
        webViewMessage?.apply {
            map[payloadName()] = valueMap()
        }
        bridgeMessage?.apply {
            map[payloadName()] = valueMap()
        }
        paymentView?.apply {
            map[payloadName()] = valueMap()
        }
        // message is inserted after paymentView rather than in declaration order, which changes
        // where it appears when the result is iterated.
        message?.apply {
            map[payloadName()] = valueMap()
        }
        messageQueueControllerPayload?.apply {
            map[payloadName()] = valueMap()
        }

        // Error payload
        errorPayload?.apply {
            map[payloadName()] = valueMap()
        }

        // Payments error payload
        paymentsErrorPayload?.apply {
            map[payloadName()] = valueMap()
        }
        return map
    }
}
