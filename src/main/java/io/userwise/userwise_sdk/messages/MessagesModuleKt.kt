@file:JvmName("MessagesModuleKt")

package io.userwise.userwise_sdk.messages

const val MODULE_NAME = "MessagesModule"
/**
 * Joined with the user id to name each user's preferences file.
 */
const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_messages_"
/**
 * Keys inside that per-user file.
 */
const val ACTIVE_MESSAGES_CACHE_NAME = "active_messages_"
const val UPCOMING_MESSAGES_CACHE_NAME = "upcoming_messages_"
