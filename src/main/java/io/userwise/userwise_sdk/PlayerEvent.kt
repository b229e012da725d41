/*
 * Event named by event_id, with optional typed attributes, serialized as nested JSON.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class PlayerEvent(
  val event_id: String,
  val attributes: List<PlayerEventAttribute> = listOf()
) {
  /**
   * Converts each attribute with its own toJSONObject; an empty list still yields an attributes
   * key.
   */
  fun toJSONObject(): JSONObject = JSONObject(
    mapOf(
      "event_id" to event_id,
      "attributes" to attributes.map { it.toJSONObject() }
    )
  )
}
