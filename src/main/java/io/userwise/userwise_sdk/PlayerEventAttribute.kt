/*
 * Typed attribute attached to a PlayerEvent, serializable as a JSON object.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class PlayerEventAttribute(
  override val name: String,
  override val dataType: AttributableDataType,
  override val value: Any,
) : Attributable {
  /**
   * Writes data_type from rawValue, so FLOAT becomes "float"; value is stored as given.
   */
  fun toJSONObject(): JSONObject = JSONObject(
    mapOf(
      "name" to name,
      "value" to value,
      "data_type" to dataType.rawValue,
    )
  )
}
