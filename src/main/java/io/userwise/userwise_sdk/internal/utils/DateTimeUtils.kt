/*
 * Converts between Date values and UTC timestamps shaped like yyyy-MM-ddTHH:mm:ssZ. Both methods
 * share one SimpleDateFormat, so @Synchronized keeps concurrent calls from corrupting its state.
 */
package io.userwise.userwise_sdk.internal.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateTimeUtils {
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    @Synchronized
    fun dateFromISO8601(dateStr: String): Date? {
        var dateStr = dateStr
        // For example, 2020-01-02T03:04:05+00:00 becomes 2020-01-02T03:04:05Z, while any other
        // offset has no Z and returns null.
        if (dateStr.contains("+00:00")) {
            dateStr = dateStr.replace("+00:00", "Z")
        }
        if (!dateStr.contains("Z")) {
            return null
        }
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        try {
            return dateFormatter.parse(dateStr)
        } catch (ignored: ParseException) {}
        return null
    }

    @Synchronized
    fun iso8601FromDate(date: Date):String {
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormatter.format(date)
    }
}
