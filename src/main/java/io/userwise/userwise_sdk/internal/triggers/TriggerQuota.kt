/*
 * Tracks a trigger's remaining firings overall and in the current session, its cooldown, and when
 * it last fired. It converts these to and from JSON with snake_case keys and ISO 8601 timestamps.
 */
package io.userwise.userwise_sdk.internal.triggers

import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

import org.json.JSONObject

data class TriggerQuota(
  var totalRemainingTriggers: Int,
  var sessionRemainingTriggers: Int,
  val triggerCooldownSeconds: Int,
  var latestTriggeredActionTimestamp: Date?
) {

  fun decrementRemainingQuota() {
    // Both counters drop together on each firing. TriggerData treats any count at or below zero as
    // exhausted.
    totalRemainingTriggers -= 1
    sessionRemainingTriggers -= 1
  }

  fun touchLatestTriggeredActionTimestamp() {
    latestTriggeredActionTimestamp = Date()
  }

  fun toJSONObject(): JSONObject {
    val latestTriggeredActionTimestamp = this.latestTriggeredActionTimestamp?.let {
      DateTimeUtils.iso8601FromDate(it)
    }

    return JSONObject(
      mapOf(
        "total_remaining_triggers" to totalRemainingTriggers,
        "session_remaining_triggers" to sessionRemainingTriggers,
        "trigger_cooldown_seconds" to triggerCooldownSeconds,
        "latest_triggered_action_timestamp" to latestTriggeredActionTimestamp
      )
    )
  }

  companion object {
    fun fromJSONObject(data: JSONObject): TriggerQuota {
      return TriggerQuota(
        totalRemainingTriggers = data.optInt("total_remaining_triggers", 0),
        sessionRemainingTriggers = data.optInt("session_remaining_triggers", 0),
        triggerCooldownSeconds = data.optInt("trigger_cooldown_seconds", 0),
        latestTriggeredActionTimestamp = DateTimeUtils.dateFromISO8601(data.optString("latest_triggered_action_timestamp"))
      )
    }
  }
}
