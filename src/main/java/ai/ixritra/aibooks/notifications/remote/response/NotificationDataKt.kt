/*
 * Turns one received notification into a NotificationEntity for local storage, copying each
 * notification field in turn.
 */
@file:JvmName("NotificationDataKt")

package ai.ixritra.aibooks.notifications.remote.response

import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity

fun NotificationData.toNotificationEntity(): NotificationEntity {
    // Arguments are positional, so their order must follow NotificationEntity's constructor; a
    // null action or reference becomes an empty string, and the last argument is fixed at true.
    return NotificationEntity(
        sentAt,
        notification.action ?: "",
        notification.emailNotification,
        notification.message,
        notification.name,
        notification.notificationPillar,
        notification.pillar,
        notification.pillarType,
        notification.priority,
        notification.pushNotification,
        notification.reference ?: "",
        notification.subject,
        true
    )
}
