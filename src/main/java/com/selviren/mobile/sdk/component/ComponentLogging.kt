package com.selviren.mobile.sdk.component

import com.selviren.mobile.sdk.common.analytics.ErrorLogging
import com.selviren.mobile.sdk.common.analytics.events.AnalyticsEvent
import com.selviren.mobile.sdk.common.analytics.events.EventLevel
import com.selviren.mobile.sdk.common.analytics.payloads.EventPayloads
import com.selviren.mobile.sdk.constants.ParamKeys.LOGGED_FROM
import com.selviren.mobile.sdk.common.log.logError

/*
Component Event Logging
 */

/**
 * Creates a new [EventPayloads.PayloadBuilder] for SDK analytics.
 *
 * ```
 * newEventBuilder(name = "item_clicked", level = EventLevel.Debug)
 * ```
 */
internal fun Component?.newEventBuilder(
    name: String,
    level: EventLevel = EventLevel.Debug
): EventPayloads.PayloadBuilder =
    EventPayloads.PayloadBuilder(this, name, level)

/**
 * Creates a new [EventPayloads.PayloadBuilder] based on [AnalyticsEvent]
 * and [EventLevel] so that appropriate [EventPayloads.Factory] method is called
 * when possible.
 */
internal fun Component?.newEventBuilder(
    event: AnalyticsEvent
): EventPayloads.PayloadBuilder =
    // This exhaustive `when` will trigger compiler error when
    // a new `EventLevel` is added in order to build a mapping for it.
    when (event.level) {
        // Only the event's level picks the factory method; the event name is passed through
        // unchanged.
        EventLevel.Debug -> EventPayloads.Factory.debug(this, event.name)
        EventLevel.Info -> EventPayloads.Factory.info(this, event.name)
        EventLevel.Error -> EventPayloads.Factory.error(this, event.name)
    }

/**
 * Creates a new [EventPayloads.PayloadBuilder] through [EventPayloads.Factory.create].
 */
internal fun Component?.newEventBuilder(
    name: String?,
    value: String?
): EventPayloads.PayloadBuilder =
    EventPayloads.Factory.create(this, name, value)

/**
 * Tracks the event with this component's analytics manager, or with [ErrorLogging]
 * when there is none. Failures are logged instead of thrown.
 */
internal fun Component?.logEvent(
    builder: EventPayloads.PayloadBuilder,
    loggedFrom: Any? = this
) {
    try {
        // A null loggedFrom skips the LOGGED_FROM entry, and with a null receiver the default is
        // null too. The recorded value is the runtime class name, not the declared type.
        loggedFrom?.let {
            builder.add(LOGGED_FROM to it.javaClass.name)
        }
        // Events fall back to ErrorLogging when there is no receiver or the receiver has no
        // analytics manager.
        if (this != null) {
            analyticsManager?.track(builder) ?: ErrorLogging.log(builder)
        } else {
            ErrorLogging.log(builder)
        }
    } catch (exception: Throwable) {
        // Throwable is caught, so even errors from building or tracking the event never reach the
        // caller.
        logError(
            this ?: ErrorLogging,
            "Failed to log event: ${builder.getName()} - ${exception.message}"
        )
    }
}
