/*
 * Turns each Schedulable's start and end times into delayed tasks on a ten-thread executor, which
 * call startTrigger or endTrigger when due. Two maps keyed by schedulable track the pending start
 * and end tasks, so a later add or remove can cancel them. Each task drops its own entry after its
 * trigger runs. A UserWise start without an initialized session cancels everything pending.
 */
package io.userwise.userwise_sdk.internal.scheduled

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener

import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Schedules the start and end triggers of Schedulable content.
internal class SchedulableContentController(
    private val userWise: UserWise,
) {

    /**
     * The maps are touched from executor threads and callers alike, so they are concurrent maps.
     */
    private val executor = ScheduledThreadPoolExecutor(10)
    private val scheduledUpcomingTasks = ConcurrentHashMap<Schedulable, ScheduledFuture<*>>()
    private val scheduledEndingTasks = ConcurrentHashMap<Schedulable, ScheduledFuture<*>>()

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(sessionInitialized: Boolean) {
                // Clear scheduled content only when starting without an initialized session.
                if (!sessionInitialized) resetSchedulables()
            }

            override fun onSessionInitialized(sessionId: String) {}
            override fun onStop() {}
        })
    }

    /**
     * Iterates over snapshots of both key sets because removeSchedulable deletes entries from the
     * maps during the loop.
     */
    fun resetSchedulables() {
        for (key in scheduledUpcomingTasks.keys.toList()) {
            this.removeSchedulable(key)
        }
        for (key in scheduledEndingTasks.keys.toList()) {
            this.removeSchedulable(key)
        }
    }

    /**
     * Cancels both tasks if present, and always returns true, even when nothing was scheduled.
     */
    fun removeSchedulable(schedulable: Schedulable): Boolean {
        removeUpcomingScheduledTask(schedulable)
        removeEndingScheduledTask(schedulable)
        return true
    }

    /**
     * Schedules startTrigger at the start time and returns true, or returns false when there is no
     * start time.
     */
    fun addUpcomingSchedulable(schedulable: Schedulable): Boolean {
        val startAt = schedulable.getStartAtTime() ?: return false

        var startAtTime = startAt.time
        val now = Date().time
        var timeUntilTrigger: Long = 0
        when (schedulable.getTimezoneType()) {
            SchedulableTimezoneType.UTC -> timeUntilTrigger = startAtTime - now
            // PLAYER_LOCAL reads the stored time as device-local time by subtracting the default
            // zone's offset. With startAt at 12:00 UTC on a UTC+2 device, the 7,200,000 ms offset
            // moves the trigger to 10:00 UTC, which is 12:00 local.
            SchedulableTimezoneType.PLAYER_LOCAL -> {
                startAtTime += -TimeZone.getDefault().getOffset(startAtTime).toLong()
                timeUntilTrigger = startAtTime - now
            }
            // With no timezone type the delay stays 0, so the trigger fires right away.
            null -> {}
        }
        // A time already in the past is clamped to 0, so overdue content triggers immediately
        // instead of being skipped.
        if (timeUntilTrigger < 0) timeUntilTrigger = 0

        // The task removes its own map entry after firing. A schedulable that is re-added before
        // it fires has its earlier task cancelled first, so only the newer one runs.
        removeUpcomingScheduledTask(schedulable)
        val future = executor.schedule(Runnable {
            schedulable.startTrigger()
            removeUpcomingScheduledTask(schedulable)
        }, timeUntilTrigger, TimeUnit.MILLISECONDS)
        scheduledUpcomingTasks[schedulable] = future

        return true
    }
    fun removeUpcomingScheduledTask(schedulable: Schedulable): Boolean {
        val scheduledTask = scheduledUpcomingTasks[schedulable] ?: return false
        scheduledUpcomingTasks.remove(schedulable)
        // cancel(false) does not interrupt a task that is already running, so a trigger in
        // progress finishes.
        if (!scheduledTask.isCancelled && !scheduledTask.isDone) scheduledTask.cancel(false)
        return true
    }

    /**
     * Mirrors addUpcomingSchedulable for the end time, with the same timezone handling, clamping
     * and replace-before-schedule step.
     */
    fun addEndingSchedulable(schedulable: Schedulable): Boolean {
        val endAt = schedulable.getEndAtTime() ?: return false

        var endAtTime = endAt.time
        val now = Date().time
        var timeUntilTrigger: Long = 0
        when (schedulable.getTimezoneType()) {
            SchedulableTimezoneType.UTC -> timeUntilTrigger = endAtTime - now
            SchedulableTimezoneType.PLAYER_LOCAL -> {
                endAtTime += -TimeZone.getDefault().getOffset(endAtTime).toLong()
                timeUntilTrigger = endAtTime - now
            }
            null -> {}
        }
        if (timeUntilTrigger < 0) timeUntilTrigger = 0

        removeEndingScheduledTask(schedulable)
        val future = executor.schedule(Runnable {
            schedulable.endTrigger()
            removeEndingScheduledTask(schedulable)
        }, timeUntilTrigger, TimeUnit.MILLISECONDS)
        scheduledEndingTasks[schedulable] = future

        return true
    }
    fun removeEndingScheduledTask(schedulable: Schedulable): Boolean {
        val scheduledTask = scheduledEndingTasks[schedulable] ?: return false
        scheduledEndingTasks.remove(schedulable)
        if (!scheduledTask.isCancelled && !scheduledTask.isDone) scheduledTask.cancel(false)
        return true
    }
}
