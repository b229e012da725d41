package io.userwise.userwise_sdk.internal.scheduled

import java.util.Date

// Content with start/end times whose triggers a SchedulableContentController
// fires once those times are reached.
internal interface Schedulable {
    /**
     * Run on an executor thread when the start time is reached.
     */
    fun startTrigger()
    fun endTrigger()

    fun getStartAtTime(): Date?
    fun getEndAtTime(): Date?
    fun getTimezoneType(): SchedulableTimezoneType?
}
