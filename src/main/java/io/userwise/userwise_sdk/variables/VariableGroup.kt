/*
 * Schedulable group of variable values with optional start and end times, built from JSON and
 * written back to it. fromJSONObject rejects only input without an id. The Schedulable overrides
 * expose the time window. The triggers hand the group to UserWise.variables to be set active at
 * start and removed at end.
 */
package io.userwise.userwise_sdk.variables

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import java.util.Date
import org.json.JSONObject

data class VariableGroup(
    val id: String,
    val variables: JSONObject,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    private val endAtTz: SchedulableTimezoneType?
): Schedulable {

    companion object {

        fun fromJSONObject(data: JSONObject): VariableGroup? {
            // Only a missing id rejects the input; every other field is optional.
            if (!data.has("id")) return null

            val id = data.optString("id")
            // An absent or non-object variables entry becomes an empty object.
            val variables = data.optJSONObject("variables") ?: JSONObject()
            val startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at"))
            val startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz"))
            val endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at"))
            val endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))

            return VariableGroup(
                id,
                variables,
                startAt,
                startAtTz,
                endAt,
                endAtTz
            )
        }

    }

    override fun getStartAtTime(): Date? {
        return startAt
    }

    override fun getEndAtTime(): Date? {
        return endAt
    }

    /**
     * Reports the start timezone only; endAtTz is used solely when serializing in toJSONObject.
     */
    override fun getTimezoneType(): SchedulableTimezoneType? {
        return startAtTz
    }

    override fun startTrigger() {
        UserWise.variables.setUpcomingVariableGroupAsActive(this)
    }

    override fun endTrigger() {
        UserWise.variables.removeVariableGroupFromActive(this)
    }

    fun toJSONObject(): JSONObject {
        // Dates are written back as ISO 8601 strings, so the output uses the same keys that
        // fromJSONObject reads.
        val startAt = startAt?.let { DateTimeUtils.iso8601FromDate(it) }
        val endAt = endAt?.let { DateTimeUtils.iso8601FromDate(it) }

        val data = mapOf(
            "id" to id,
            "variables" to variables,
            "start_at" to startAt,
            "start_at_tz" to startAtTz?.rawString,
            "end_at" to endAt,
            "end_at_tz" to endAtTz?.rawString
        )

        return JSONObject(data)
    }

}
