/*
 * Maps raw timezone strings to types; fromString falls back to UTC for any unknown string rather
 * than failing.
 */
package io.userwise.userwise_sdk.internal.scheduled

enum class SchedulableTimezoneType(val rawString: String) {
    UTC("utc"),
    PLAYER_LOCAL("player_local");

    companion object {
        fun fromString(rawString: String): SchedulableTimezoneType {
            return when (rawString) {
                "utc" -> UTC
                "player_local" -> PLAYER_LOCAL
                else -> UTC
            }
        }
    }
}
