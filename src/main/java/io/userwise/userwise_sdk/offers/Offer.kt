/*
 * Offer carries one offer's display text, image IDs, price, product ID, reward JSON and schedule
 * window, and converts to and from JSON using snake_case keys. It implements Schedulable, so
 * scheduling code can read its start, end and timezone and call startTrigger or endTrigger, which
 * hand the offer to UserWise.offers to become active or be removed from the active set.
 * fromJSONObject and toJSONObject use the same key names, so a serialized offer can be read back.
 */
package io.userwise.userwise_sdk.offers

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import java.util.Date
import org.json.JSONObject

data class Offer(
    val id: String,
    val name: String,
    val title: String,
    val body: String,
    val portraitImageId: String,
    val landscapeImageId: String,
    val cost: Double,
    val androidProductId: String,
    val currencies: JSONObject?,
    val items: JSONObject?,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    private val endAtTz: SchedulableTimezoneType?,
): Schedulable {

    override fun getStartAtTime(): Date? {
        return startAt
    }

    override fun getEndAtTime(): Date? {
        return endAt
    }

    /**
     * Only the start timezone is reported to the scheduler; endAtTz is read and written only by
     * the JSON methods.
     */
    override fun getTimezoneType(): SchedulableTimezoneType? {
        return startAtTz
    }

    override fun startTrigger() {
        UserWise.offers.setUpcomingOfferAsActive(this)
    }

    override fun endTrigger() {
        UserWise.offers.removeOfferFromActive(this)
    }

    fun toJSONObject(): JSONObject {
        // Dates are written as ISO 8601 strings, and a null date or timezone stays null rather
        // than being formatted.
        val startAtDate = startAt?.let { DateTimeUtils.iso8601FromDate(it) }
        val endAtDate = endAt?.let { DateTimeUtils.iso8601FromDate(it) }
        return JSONObject(
            mapOf(
                "id" to id,
                "name" to name,
                "title" to title,
                "body" to body,
                "portrait_image_id" to portraitImageId,
                "landscape_image_id" to landscapeImageId,
                "cost" to cost,
                "android_product_id" to androidProductId,
                "currencies" to currencies,
                "items" to items,
                "start_at" to startAtDate,
                "start_at_tz" to startAtTz?.rawString,
                "end_at" to endAtDate,
                "end_at_tz" to endAtTz?.rawString,
            )
        )
    }

    companion object {
        fun fromJSONObject(data: JSONObject): Offer? {
            // Only "id" is required; without it no Offer is built and the caller gets null.
            if (!data.has("id")) {
                return null
            }
            // Missing string keys fall back to optString's empty string, so a payload like
            // {"id":"a"} yields an Offer with blank text fields.
            val id = data.optString("id")
            val name = data.optString("name")
            val title = data.optString("title")
            val body = data.optString("body")
            val portraitImageId = data.optString("portrait_image_id")
            val landscapeImageId = data.optString("landscape_image_id")
            // optDouble returns NaN when "cost" is missing or not numeric, so cost can be NaN.
            val cost = data.optDouble("cost")
            val androidProductId = data.optString("android_product_id")
            val currencies = data.optJSONObject("currencies")
            val items = data.optJSONObject("items")
            // A missing date or timezone key reaches the parser as an empty string, and the parser
            // decides the resulting value.
            val startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at"))
            val startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz"))
            val endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at"))
            val endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))

            return Offer(
                id = id,
                name = name,
                title = title,
                body = body,
                portraitImageId = portraitImageId,
                landscapeImageId = landscapeImageId,
                cost = cost,
                androidProductId = androidProductId,
                currencies = currencies,
                items = items,
                startAt = startAt,
                startAtTz = startAtTz,
                endAt = endAt,
                endAtTz = endAtTz,
            )
        }
    }
}
