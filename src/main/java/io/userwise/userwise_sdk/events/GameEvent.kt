/*
 * Describes a single game event and converts it to and from the JSON used by both the API and the
 * SharedPreferences cache. As a Schedulable it exposes its start and end times to the scheduler.
 * Its triggers call back into the shared UserWise.events module to move it between the upcoming
 * and active lists.
 */
package io.userwise.userwise_sdk.events

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

import org.json.JSONObject

data class GameEvent(
        val id: String,
        val name: String,
        val externalId: String,
        val externalEventType: String,
        val data: JSONObject?,
        val startAt: Date?,
        val startAtTz: SchedulableTimezoneType?,
        val endAt: Date?,
        private val endAtTz: SchedulableTimezoneType?
) : Schedulable {
    companion object {
        /**
         * Returns null only when "id" is absent; any other missing field comes through optString
         * as an empty string before parsing.
         */
        fun fromJSONObject(data: JSONObject): GameEvent? {
            if (!data.has("id")) {
                return null
            }

            return GameEvent(
                    id = data.optString("id"),
                    name = data.optString("name"),
                    externalId = data.optString("external_id"),
                    externalEventType = data.optString("external_event_type"),
                    data = data.optJSONObject("data"),
                    startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at")),
                    startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz")),
                    endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at")),
                    endAtTz = SchedulableTimezoneType.fromString(
                            data.optString(
                                    "end_at_tz"
                            )
                    )
            )
        }
    }

    override fun getStartAtTime(): Date? = startAt

    override fun getEndAtTime(): Date? = endAt

    /**
     * The start timezone type is reported for scheduling; endAtTz is kept only so toJSONObject can
     * write it back out.
     */
    override fun getTimezoneType(): SchedulableTimezoneType? = startAtTz

    override fun startTrigger() {
        // Goes through the UserWise.events instance rather than any reference held by the event.
        UserWise.events.setUpcomingGameEventAsActive(this)
    }

    override fun endTrigger() {
        UserWise.events.removeGameEventFromActive(this)
    }

    /**
     * Writes the same snake_case keys that fromJSONObject reads, so cached events can be parsed
     * back; absent dates and timezones are given as null.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(
                mapOf<String, Any?>(
                        "id" to id,
                        "name" to name,
                        "external_id" to externalId,
                        "external_event_type" to externalEventType,
                        "data" to data,
                        "start_at" to if (startAt == null) null else DateTimeUtils.iso8601FromDate(
                                startAt
                        ),
                        "start_at_tz" to startAtTz?.rawString,
                        "end_at" to if (endAt == null) null else DateTimeUtils.iso8601FromDate(
                                endAt
                        ),
                        "end_at_tz" to endAtTz?.rawString
                )
        )
    }
}
