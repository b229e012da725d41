/*
 * Keeps the in-memory lists of active and upcoming game events for the current user. It fills them
 * from the API once a session is initialized and falls back to a per-user SharedPreferences cache
 * when that request fails. A state listener registered at construction drives the lifecycle:
 * onStart clears state for a new session, onSessionInitialized triggers the fetch, and onStop
 * writes both lists back to the cache. Upcoming events are handed to the schedulable content
 * controller, whose GameEvent triggers later move them to active or remove them, and each change
 * is reported to the optional eventsListener.
 */
package io.userwise.userwise_sdk.events

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.scheduled.Schedulable

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

const val MODULE_NAME = "EventsModule"
/**
 * The preferences file name is this prefix followed by userWise.userId, so each user gets a
 * separate cache.
 */
const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_events_"
/**
 * Both cache names are keys inside that per-user file, each holding a JSON array string of
 * serialized events.
 */
const val ACTIVE_EVENTS_CACHE_NAME = "active_events_"
const val UPCOMING_EVENTS_CACHE_NAME = "upcoming_events_"

/**
 *  In usual cases, the app developer should NOT create an instance of this class.
 *  This class is for internal use only.
 *  Use the instance accessible by UserWise.events
 */
class EventsModule internal constructor(
    val userWise: UserWise,
    sessionData: SessionData
) : Module {
    override val moduleName: String
        get() = MODULE_NAME

    var eventsListener: GameEventsListener? = null

    /**
     * Once the cache has been read in a session this stays true, so later API failures do not
     * append the cached events again; only onStart resets it.
     */
    private var hasCacheBeenLoaded: Boolean = false
    /**
     * Copy-on-write lists let forEach in commitToCache walk a snapshot while scheduler or network
     * callbacks add or remove events.
     */
    private var activeEvents = CopyOnWriteArrayList<GameEvent>()
    private var upcomingEvents = CopyOnWriteArrayList<GameEvent>()
    private val apiRequestor = APIRequestor(sessionData)

    init {
        /*
        Registers a state listener with UserWise
         */
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(sessionInitialized: Boolean) {
                // Only a start without an initialized session begins fresh; the lists are replaced
                // by new objects, so lists handed out earlier by the getters keep their old
                // contents.
                if (!sessionInitialized) {
                    hasCacheBeenLoaded = false
                    activeEvents = CopyOnWriteArrayList()
                    upcomingEvents = CopyOnWriteArrayList()
                }
            }

            override fun onStop() {
                commitToCache()
            }

            override fun onSessionInitialized(sessionId: String) {
                loadGameEventsFromAPI()
            }
        })
    }

    /**
     * Returns the live backing list rather than a copy, so callers see later additions and
     * removals until the next reset.
     */
    fun getAllActive(): List<GameEvent> {
        return activeEvents
    }

    fun getAllUpcoming(): List<GameEvent> {
        return upcomingEvents
    }

    /**
     * Active events win over upcoming ones; within a list the last added match is returned, so if
     * the same id was appended twice the newer copy is used.
     */
    fun getEventById(id: String): GameEvent? {
        val activeMatch = activeEvents.lastOrNull { it.id == id }
        if (activeMatch != null) {
            return activeMatch
        }
        return upcomingEvents.lastOrNull { it.id == id }
    }

    internal fun loadGameEventsFromAPI() {
        apiRequestor.getGameEvents { apiResponse ->
            val responseData = apiResponse.data
            // On an error or missing body the cache is used, but only the first time in a session;
            // later failures leave the lists untouched.
            if (apiResponse.isError || responseData == null) {
                if (!hasCacheBeenLoaded) {
                    setGameEventsFromCache()
                }
                return@getGameEvents
            }

            // A missing "active" or "upcoming" key is treated as an empty array. Events are
            // appended to the current lists; nothing is cleared here.
            val active = parseGameEventFromJSON(responseData.optJSONArray("active") ?: JSONArray())
            active.forEach { activeGameEvent ->
                addGameEventAsActive(activeGameEvent)
            }

            val upcoming =
                parseGameEventFromJSON(responseData.optJSONArray("upcoming") ?: JSONArray())
            upcoming.forEach { upcomingGameEvent ->
                addGameEventAsUpcoming(upcomingGameEvent)
            }

            // The listener is told the load came from the network, and the lists are then written
            // back to the cache straight away.
            eventsListener?.onEventsLoaded(false)
            commitToCache()
        }
    }

    private fun setGameEventsFromCache() {
        // Set before reading, so the flag holds even when nothing is cached.
        hasCacheBeenLoaded = true

        val sharedPreferences = getSharedPrefs()

        // load cached active
        val activeString =
            sharedPreferences?.getString(ACTIVE_EVENTS_CACHE_NAME, null) ?: "[]"
        // A missing key reads as "[]", and so does a null SharedPreferences when there is no
        // context; the JSONArray constructor throws JSONException if the stored text is not a
        // valid array.
        val cachedActiveList = parseGameEventFromJSON(JSONArray(activeString))
        cachedActiveList.forEach { activeGameEvent ->
            addGameEventAsActive(activeGameEvent)
        }

        // load cached upcoming
        val upcomingString =
            sharedPreferences?.getString(UPCOMING_EVENTS_CACHE_NAME, null) ?: "[]"
        val cachedUpcomingList = parseGameEventFromJSON(JSONArray(upcomingString))
        cachedUpcomingList.forEach { upcomingGameEvent ->
            addGameEventAsUpcoming(upcomingGameEvent)
        }

        eventsListener?.onEventsLoaded(true)
        // Writes the same lists straight back, which also drops any stored entries that failed to
        // parse.
        commitToCache()
    }

    /**
     * Entries without an "id" are skipped: [{"id":"a"},{"name":"b"}] yields one event.
     * getJSONObject throws if an element is not a JSON object.
     */
    private fun parseGameEventFromJSON(data: JSONArray): List<GameEvent> {
        val gameEvents: MutableList<GameEvent> = mutableListOf()
        for (i in 0 until data.length()) {
            val gameEventObject = data.getJSONObject(i)
            val gameEvent: GameEvent? = GameEvent.fromJSONObject(gameEventObject)
            if (gameEvent != null) {
                gameEvents.add(gameEvent)
            }
        }
        return gameEvents
    }

    /**
     * Called from GameEvent.startTrigger. The event leaves the upcoming list first; if the full
     * fetch then fails, it ends up in neither list.
     */
    internal fun setUpcomingGameEventAsActive(gameEvent: GameEvent) {
        removeGameEventFromUpcoming(gameEvent)

        /*
        Upcoming events are not complete, so fetch the full copy of this game event
        and then add it.
         */
        addGameEventAsActive(gameEvent, true)
    }

    internal fun addGameEventAsActive(gameEvent: GameEvent, wasScheduled: Boolean = false) {
        /**
         * Internal function to handle adding this event.
         * Only worry about doing it Immediately
         */
        val internalAddHandler: (GameEvent) -> Unit = { finalGameEvent ->
            if (finalGameEvent.endAt != null) {
                // Only events with an end time get an ending schedulable, whose endTrigger later
                // calls removeGameEventFromActive.
                userWise.schedulableContentController.addEndingSchedulable(finalGameEvent)
            }

            activeEvents.add(finalGameEvent)
            eventsListener?.onEventActive(finalGameEvent)
        }

        // Events from the API or cache are added synchronously; scheduled ones are added only
        // inside the fetch callback, so onEventActive may fire later or not at all.
        if (!wasScheduled) {
            // If this is not part of the scheduler, it's already in full fat. Add it.
            internalAddHandler(gameEvent)
        } else {
            /*
            If it is scheduled, then upcoming items are not full fat,
            so fetch the full event first.
            If not possible, don't add it at all
             */
            apiRequestor.getGameEvent(gameEventId = gameEvent.id) { apiResponse ->
                val data = apiResponse.data
                if (!apiResponse.isError && data != null) {
                    val fullFatGameEvent = GameEvent.fromJSONObject(data)
                    if (fullFatGameEvent != null) {
                        internalAddHandler(fullFatGameEvent)
                    }
                }
            }
        }
    }

    internal fun removeGameEventFromActive(gameEvent: GameEvent) {
        // Matching uses data class equality over all constructor fields; onEventInactive fires
        // only when something was actually removed.
        if (activeEvents.contains(gameEvent)) {
            activeEvents.remove(gameEvent)
            eventsListener?.onEventInactive(gameEvent)
        }
    }

    internal fun addGameEventAsUpcoming(gameEvent: GameEvent) {
        // Events without a start time are neither stored as upcoming nor scheduled.
        if (gameEvent.startAt == null) {
            // we don't care about virtual upcomings here. Bye!
            return
        }

        upcomingEvents.add(gameEvent)
        userWise.schedulableContentController.addUpcomingSchedulable(gameEvent)
    }

    internal fun removeGameEventFromUpcoming(gameEvent: GameEvent) {
        if (upcomingEvents.contains(gameEvent)) {
            upcomingEvents.remove(gameEvent)
        }
    }

    /**
     * Overwrites both keys with the whole current lists. Nothing is saved when there is no
     * context, and apply() writes to disk asynchronously.
     */
    internal fun commitToCache() {
        val sharedPreferences = getSharedPrefs()
        val sharedEditor = sharedPreferences?.edit()

        if (sharedEditor != null) {
            // save active
            val activeCacheArray: MutableList<JSONObject> = mutableListOf()
            activeEvents.forEach { activeGameEvent ->
                activeCacheArray.add(activeGameEvent.toJSONObject())
            }
            val activeCacheObject = JSONArray(activeCacheArray)
            sharedEditor.putString(ACTIVE_EVENTS_CACHE_NAME, activeCacheObject.toString())

            // save upcoming
            val upcomingCacheArray: MutableList<JSONObject> = mutableListOf()
            upcomingEvents.forEach { upcomingGameEvent ->
                upcomingCacheArray.add(upcomingGameEvent.toJSONObject())
            }
            val upcomingCacheObject = JSONArray(upcomingCacheArray)
            sharedEditor.putString(UPCOMING_EVENTS_CACHE_NAME, upcomingCacheObject.toString())

            sharedEditor.apply()
        }
    }

    /**
     * Returns null when userWise.context is null, which every caller treats as having no cache.
     */
    private fun getSharedPrefs(): SharedPreferences? {
        return userWise.context?.getSharedPreferences(
            SHARED_PREFERENCES_NAME_PREFIX + userWise.userId,
            Context.MODE_PRIVATE
        )
    }
}
