@file:JvmName("OffersModuleKt")

package io.userwise.userwise_sdk.offers

internal const val MODULE_NAME: String = "OffersModule"
/**
 * Used as preference keys inside the per-user store, not as store names.
 */
internal const val ACTIVE_OFFERS_CACHE_NAME: String = "active_offers_"
internal const val UPCOMING_OFFERS_CACHE_NAME: String = "upcoming_offers_"
internal const val SHARED_PREFERENCES_NAME_PREFIX: String = "userwise_offers_"
