/*
 * One sized rendition of a media file, bounded by maxHeight and maxWidth, with its own URL.
 */
package io.userwise.userwise_sdk

data class MediaVariant(
  val variantName: String,
  val maxHeight: Int,
  val maxWidth: Int,
  val url: String
)
