/*
 * Checks start and end times given in UTC and in player local time, and the ISO 8601 parser. With
 * the default zone set to Tokyo, a player_local time is read as Tokyo wall-clock time. The five
 * messages therefore split into three available at once, with two more starting and two ending
 * five seconds later. Content whose start is not given in UTC is not kept as upcoming.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Date
import java.util.TimeZone

class SchedulingTest : SdkTest() {
    @Test
    fun utcAndPlayerLocalStartAndEndTimesMoveMessagesBetweenUpcomingActiveAndGone() {
        listenToMessages()
        val available = { messagesAvailable.map { it.id } }
        val unavailable = messagesUnavailable
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, so the finally block restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // Tokyo is UTC+9, which is 32400 seconds.
        val tokyo = 9 * 3600L
        try {
            // Worked through: local_start's text reads now+5s+9h, which as Tokyo time is now+5s,
            // the same moment as utc_start. local_start_past reads now+1h, which as Tokyo time is
            // now-8h, so it has already started. local_end ends at now+5s, like utc_end.
            startSession(JSONObject("""{"messages": [
                {"id": "utc_start", "start_at": "${inSeconds(5)}", "start_at_tz": "utc"},
                {"id": "local_start", "start_at": "${inSeconds(5 + tokyo)}", "start_at_tz": "player_local"},
                {"id": "local_start_past", "start_at": "${inSeconds(3600)}", "start_at_tz": "player_local"},
                {"id": "utc_end", "start_at": "${inSeconds(-60)}", "end_at": "${inSeconds(5)}", "start_at_tz": "utc"},
                {"id": "local_end", "start_at": "${inSeconds(-86400)}", "start_at_tz": "player_local",
                 "end_at": "${inSeconds(5 + tokyo)}"}]}"""))
            runUntil { available().size == 3 }
            assertEquals(setOf("local_start_past", "utc_end", "local_end"), available().toSet())
            assertEquals(emptyList<String>(), unavailable)

            runUntil { available().size == 5 && unavailable.size == 2 }
            // drop(3) skips the three messages available at load, leaving the two that started at
            // five seconds.
            assertEquals(setOf("utc_start", "local_start"), available().drop(3).toSet())
            assertEquals(setOf("utc_end", "local_end"), unavailable.toSet())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun contentWithoutAUtcStartIsNotKeptAsUpcoming() {
        startSession(JSONObject("""{"campaign_events": [{"id": "utc", "start_at": "2099-01-01T00:00:00Z"},
            {"id": "offset", "start_at": "2099-01-01T09:00:00+09:00"}, {"id": "plus_zero", "start_at": "2099-01-01T00:00:00+00:00"}]}"""))
        runUntil { api.requests("campaign_events/").isNotEmpty() }
        runFor(200)

        assertEquals(listOf("utc", "plus_zero"), UserWise.events.getAllUpcoming().map { it.id })
        // dateFromISO8601 gives the epoch for a Z time. It gives null for a time with no zone and
        // for text that is not a date.
        assertEquals(Date(0), DateTimeUtils.dateFromISO8601("1970-01-01T00:00:00Z"))
        assertNull(DateTimeUtils.dateFromISO8601("1970-01-01T00:00:00"))
        assertNull(DateTimeUtils.dateFromISO8601("yesterdayZ"))
    }
}
