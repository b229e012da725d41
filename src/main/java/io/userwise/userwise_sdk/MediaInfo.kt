/*
 * Describes one media file and collects its size variants.
 */
package io.userwise.userwise_sdk

data class MediaInfo(
  val mediaId: String,
  val name: String,
  val contentType: String,
  val byteSize: Int,
  val url: String
) {
  /**
   * This is not a constructor property, so data class equality, hashCode and copy ignore it.
   */
  val variants: MutableList<MediaVariant> = mutableListOf()

  internal fun addVariant(variant: MediaVariant) {
    variants.add(variant)
  }
}
