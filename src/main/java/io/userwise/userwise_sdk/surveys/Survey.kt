/*
 * Holds a survey's schedule and summary fields and converts them to and from JSON. As a
 * Schedulable, its start and end triggers move it into and out of the active survey set in
 * UserWise.surveys, and its timezone type is the start timezone. fromJSONObject returns null
 * unless the object has an id.
 */
package io.userwise.userwise_sdk.surveys

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

import org.json.JSONObject

data class Survey(val id: String,
                  val name: String,
                  val questionsCount: Int,
                  val startAt: Date?,
                  val startAtTz: SchedulableTimezoneType?,
                  val endAt: Date?,
                  private val endAtTz: SchedulableTimezoneType?) :
        Schedulable {

    /**
     * Builds a survey known only by id, with an empty name, zero questions and no schedule.
     */
    constructor(id: String) : this(
            id,
            "",
            0,
            null,
            null,
            null,
            null
    )

    override fun startTrigger() {
        UserWise.surveys.setUpcomingSurveyAsActive(this)
    }

    override fun endTrigger() {
        UserWise.surveys.removeSurveyFromActive(this)
    }

    override fun getStartAtTime(): Date? {
        return startAt
    }

    override fun getEndAtTime(): Date? {
        return endAt
    }

    override fun getTimezoneType(): SchedulableTimezoneType? {
        return startAtTz
    }

    fun toJSONObject(): JSONObject {
        // Dates are formatted as ISO 8601 strings; absent dates pass through as null.
        val startAt = startAt?.let(DateTimeUtils::iso8601FromDate)
        val endAt = endAt?.let(DateTimeUtils::iso8601FromDate)

        return JSONObject(mapOf(
                "id" to id,
                "name" to name,
                "questions_count" to questionsCount,
                "start_at" to startAt,
                "start_at_tz" to startAtTz?.rawString,
                "end_at" to endAt,
                "end_at_tz" to endAtTz?.rawString
        ))
    }

    companion object {
        /**
         * Fields other than id are read with optString and optInt, so a missing name becomes an
         * empty string and a missing count becomes 0, while a missing date or timezone passes an
         * empty string to the parsers.
         */
        fun fromJSONObject(data: JSONObject) = when (data.has("id")) {
            false -> null
            true -> Survey(
                    id = data.optString("id"),
                    name = data.optString("name"),
                    questionsCount = data.optInt("questions_count"),
                    startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at")),
                    startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz")),
                    endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at")),
                    endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))
            )
        }
    }
}
