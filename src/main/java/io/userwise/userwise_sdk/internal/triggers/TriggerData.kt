/*
 * Holds one trigger's rules and decides whether it may fire now: both quota counters must be
 * positive and the cooldown since the last firing must have passed. Firing state lives in the held
 * quota object, which the decrement and timestamp methods change in place, so callers check
 * canTriggerNow first and then record the firing.
 */
package io.userwise.userwise_sdk.internal.triggers

import java.util.Date

import org.json.JSONObject

data class TriggerData(
  val type: TriggerType,
  val logic: JSONObject,
  val quota: TriggerQuota
) {

  fun canTriggerNow(): Boolean {
    return hasAvailableQuota() && hasEnoughTimeElapsed()
  }

  fun hasAvailableQuota(): Boolean {
    return quota.sessionRemainingTriggers > 0 && quota.totalRemainingTriggers > 0
  }

  fun hasEnoughTimeElapsed(): Boolean {
    val latestTriggeredActionTimestamp = quota.latestTriggeredActionTimestamp
    return if (latestTriggeredActionTimestamp == null) {
      // If the user hasn't been triggered before, return always true
      true
    } else {
      val nowTime = Date().time
      // The cooldown is in seconds and is scaled to milliseconds. For example, a last firing at
      // 10,000 ms with a 30 s cooldown allows firing from 40,000 ms on.
      return (latestTriggeredActionTimestamp.time + (quota.triggerCooldownSeconds * 1000L)) <= nowTime
    }
  }

  fun decrementQuota() {
    quota.decrementRemainingQuota()
  }

  fun touchLatestTriggeredActionTimestamp() {
    quota.touchLatestTriggeredActionTimestamp()
  }

  fun toJSONObject(): JSONObject {
    return JSONObject(
      mapOf(
        "type" to this.type.rawType,
        "logic" to this.logic,
        "quota" to quota.toJSONObject()
      )
    )
  }

  companion object {
    fun fromJSONObject(obj: JSONObject): TriggerData? {
      // optString gives an empty string for a missing key, and fromString rejects it on the next
      // line.
      val rawTriggerType = obj.optString("type") ?: return null
      val triggerType = TriggerType.fromString(rawType = rawTriggerType) ?: return null
      val logic = obj.optJSONObject("logic") ?: return null
      val quota = obj.optJSONObject("quota") ?: return null
      return TriggerData(type = triggerType, logic = logic, quota = TriggerQuota.fromJSONObject(quota))
    }
  }

  /**
   * Only type and logic are used, matching equals, so triggers that differ just in quota are equal
   * and hash alike.
   */
  override fun hashCode(): Int {
    return (type.rawType + logic).hashCode()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as TriggerData

    return type == other.type && logic == other.logic
  }
}
