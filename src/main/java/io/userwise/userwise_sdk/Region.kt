/*
 * Named region with optional typed metadata, serializable to JSON.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class Region(
  val name: String,
  val metadata: List<RegionMetadata> = listOf()
) {
  /**
   * Converts each metadata entry with RegionMetadata.toJSONObject before nesting it.
   */
  fun toJSONObject(): JSONObject = JSONObject(
    mapOf(
      "name" to name,
      "metadata" to metadata.map { it.toJSONObject() },
    )
  )
}
