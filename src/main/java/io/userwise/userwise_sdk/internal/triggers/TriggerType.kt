/*
 * Maps each trigger kind to its raw JSON string and back. Unknown strings give null, so callers
 * can drop them.
 */
package io.userwise.userwise_sdk.internal.triggers

enum class TriggerType(val rawType: String) {
  EVENT("event_trigger"),
  ATTRIBUTE("attribute_trigger"),
  REGION("region_trigger");

  companion object {
    fun fromString(rawType: String): TriggerType? {
      return when (rawType) {
        "event_trigger" -> EVENT
        "attribute_trigger" -> ATTRIBUTE
        "region_trigger" -> REGION
        else -> null
      }
    }
  }
}
