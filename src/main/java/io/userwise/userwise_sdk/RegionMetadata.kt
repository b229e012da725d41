/*
 * Typed metadata entry attached to a Region, serializable as a JSON object.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class RegionMetadata(
  override val name: String,
  override val dataType: AttributableDataType,
  override val value: Any,
) : Attributable {
  /**
   * Uses the same keys as the other attributes; data_type is rawValue, e.g. DATETIME gives
   * "datetime".
   */
  fun toJSONObject(): JSONObject = JSONObject(
    mapOf(
      "name" to name,
      "value" to value,
      "data_type" to dataType.rawValue,
    )
  )
}
