/*
 * Player-level attribute that can serialize itself to JSON with its name, value and type.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class PlayerAttribute(
  override val name: String,
  override val dataType: AttributableDataType,
  override val value: Any,
) : Attributable {
  /**
   * Writes dataType as its rawValue, so INTEGER becomes "integer"; value goes in unconverted.
   */
  fun toJSONObject(): JSONObject = JSONObject(
    mapOf(
      "name" to name,
      "value" to value,
      "data_type" to dataType.rawValue,
    )
  )
}
