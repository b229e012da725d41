/*
 * Callbacks the events module fires as events load, start and end.
 */
package io.userwise.userwise_sdk.events

interface GameEventsListener {
    /**
     * True when loaded from cache after a failed request.
     */
    fun onEventsLoaded(fromCache: Boolean)
    fun onEventActive(event: GameEvent)
    fun onEventInactive(event: GameEvent)
}
