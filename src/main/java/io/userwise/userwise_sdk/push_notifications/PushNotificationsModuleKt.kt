@file:JvmName("PushNotificationsModuleKt")

package io.userwise.userwise_sdk.push_notifications

internal const val MODULE_NAME = "PushNotificationsModule"
/**
 * The user id is appended to this to form the preferences file name.
 */
internal const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_push_notifications_"
