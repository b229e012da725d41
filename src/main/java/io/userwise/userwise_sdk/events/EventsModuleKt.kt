@file:JvmName("EventsModuleKt")

package io.userwise.userwise_sdk.events

const val MODULE_NAME = "EventsModule"
const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_events_"
/**
 * Key names within the per-user preference file; the trailing underscore is part of the stored
 * key.
 */
const val ACTIVE_EVENTS_CACHE_NAME = "active_events_"
const val UPCOMING_EVENTS_CACHE_NAME = "upcoming_events_"
