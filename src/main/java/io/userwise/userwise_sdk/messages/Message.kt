/*
 * Holds one scheduled message and converts it to and from JSON with snake_case keys. As a
 * Schedulable it reports its start and end times and a timezone type, and its triggers add it to
 * or remove it from the active set kept by UserWise.messages. toJSONObject and fromJSONObject use
 * the same keys, with dates written as ISO 8601 strings and timezone types as their raw strings.
 */
package io.userwise.userwise_sdk.messages

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

import org.json.JSONObject

data class Message(
    val id: String,
    val name: String,
    val title: String,
    val body: String,
    val portraitImageId: String,
    val landscapeImageId: String,
    val additionalFields: JSONObject,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    val endAtTz: SchedulableTimezoneType?
): Schedulable {

    override fun getStartAtTime(): Date? {
        return this.startAt
    }

    override fun getEndAtTime(): Date? {
        return this.endAt
    }

    /**
     * The start timezone is the only timezone type reported; endAtTz is used only in JSON
     * conversion.
     */
    override fun getTimezoneType(): SchedulableTimezoneType? {
        return this.startAtTz
    }

    /**
     * Hands this message to UserWise.messages to be marked active.
     */
    override fun startTrigger() {
        UserWise.messages.setUpcomingMessageAsActive(this)
    }

    override fun endTrigger() {
        UserWise.messages.removeMessageFromActive(this)
    }

    fun toJSONObject(): JSONObject {
        // Absent dates stay null instead of being formatted, and absent timezone types below do
        // the same.
        val startAt = this.startAt?.let { DateTimeUtils.iso8601FromDate(it) }
        val endAt = this.endAt?.let { DateTimeUtils.iso8601FromDate(it) }
        return JSONObject(
            mapOf(
                "id" to this.id,
                "name" to this.name,
                "title" to this.title,
                "body" to this.body,
                "portrait_image_id" to this.portraitImageId,
                "landscape_image_id" to this.landscapeImageId,
                "additional_fields" to this.additionalFields,
                "start_at" to startAt,
                "start_at_tz" to this.startAtTz?.rawString,
                "end_at" to endAt,
                "end_at_tz" to this.endAtTz?.rawString
            )
        )
    }

    companion object {
        fun fromJSONObject(data: JSONObject): Message? {
            // A payload without an id yields null; any other key may be missing, and optString
            // supplies its default.
            if (!data.has("id")) return null
            // A missing or non-object additional_fields becomes an empty object, so the field is
            // never null.
            val additionalFields = data.optJSONObject("additional_fields") ?: JSONObject()
            val id = data.optString("id")
            val name = data.optString("name")
            val title = data.optString("title")
            val body = data.optString("body")
            val portraitImageId = data.optString("portrait_image_id")
            val landscapeImageId = data.optString("landscape_image_id")
            val startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at"))
            val startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz"))
            val endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at"))
            val endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))
            return Message(id, name, title, body, portraitImageId, landscapeImageId, additionalFields, startAt, startAtTz, endAt, endAtTz)
        }
    }
}
