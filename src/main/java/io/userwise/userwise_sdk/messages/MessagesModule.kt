/*
 * Holds the current user's active and upcoming campaign messages in memory. They are filled from
 * the server once a session is initialized, and a per-user SharedPreferences cache is the fallback
 * when that request fails. The state listener registered in init clears the lists on a start
 * without a session, loads messages when the session is initialized and writes the lists back to
 * the cache on stop. Messages added as active are reported to the server as initialized and then
 * announced to messageListener. Timed messages are handed to the schedulable content controller.
 */
package io.userwise.userwise_sdk.messages

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.Logger

import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONObject

const val MODULE_NAME = "MessagesModule"
/**
 * The user id is appended to this prefix, so each user gets a separate preferences file.
 */
const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_messages_"
const val ACTIVE_MESSAGES_CACHE_NAME = "active_messages_"
const val UPCOMING_MESSAGES_CACHE_NAME = "upcoming_messages_"

class MessagesModule internal constructor(
    val userWise: UserWise,
    sessionData: SessionData,
) : Module {

    override val moduleName: String
        get() = MODULE_NAME

    var messageListener: MessageEventListener? = null

    private val apiRequestor: APIRequestor
    var activeMessages = CopyOnWriteArrayList<Message>()
    var upcomingMessages = CopyOnWriteArrayList<Message>()
    private var viewedMessages = CopyOnWriteArrayList<Message>()
    /**
     * Limits the cache fallback to one read after a failed request; it resets to false only when
     * onStart reports no initialized session.
     */
    private var hasCacheBeenLoaded = false

    init {
        apiRequestor = APIRequestor(sessionData)
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(sessionInitialized: Boolean) {
                // The lists are replaced with empty ones and the flag is reset, so a later failed
                // load can read the cache again.
                if (!sessionInitialized) {
                    hasCacheBeenLoaded = false
                    activeMessages = CopyOnWriteArrayList()
                    upcomingMessages = CopyOnWriteArrayList()
                    viewedMessages = CopyOnWriteArrayList()
                }
            }

            override fun onSessionInitialized(sessionId: String) {
                loadMessages()
            }

            override fun onStop() {
                commitToCache()
            }
        })
    }

    fun setMessageAsViewed(message: Message) {
        // The server call is not awaited, and a failure is only logged. The message moves from
        // activeMessages to viewedMessages right away either way.
        apiRequestor.setCampaignMessageAsViewed(message) {
            if (it.isError) {
                Logger.log(
                    "Failed to set message ${message.id} as viewed",
                    true
                )
            }
        }
        activeMessages.remove(message)
        viewedMessages.add(message)
    }

    internal fun loadMessages() {
        apiRequestor.getCampaignMessages {
            val item = it.data
            if (it.isError || item == null) {
                // Fall back to the cached messages once when the request fails
                if (!hasCacheBeenLoaded) {
                    setMessagesFromCache()
                }
                return@getCampaignMessages
            }

            // A missing "active" or "upcoming" array counts as empty, and parsed messages are
            // appended to whatever the lists already hold.
            val active = item.optJSONArray("active") ?: JSONArray()
            val activeMessages = parseMessageFromJSON(active)
            for (message in activeMessages) {
                addMessageAsActive(message)
            }

            val upcoming = item.optJSONArray("upcoming") ?: JSONArray()
            val upcomingMessages = parseMessageFromJSON(upcoming)
            for (message in upcomingMessages) {
                addMessageAsUpcoming(message)
            }

            // The listener hears about the load before commitToCache persists the combined lists.
            messageListener?.onMessagesLoaded(fromCache = false)

            commitToCache()
        }
    }

    private fun setMessagesFromCache() {
        hasCacheBeenLoaded = true
        val prefs = getSharedPrefs()
        // A missing key, or a null context that gives no prefs, falls back to "[]". Nothing is
        // added, but onMessagesLoaded(fromCache = true) still fires.
        val activeMessages = prefs?.getString(ACTIVE_MESSAGES_CACHE_NAME, null) ?: "[]"
        val parsedActiveMessages = parseMessageFromJSON(JSONArray(activeMessages))
        for (message in parsedActiveMessages) {
            addMessageAsActive(message)
        }

        val upcomingMessages =
            prefs?.getString(UPCOMING_MESSAGES_CACHE_NAME, null) ?: "[]"
        val parsedUpcomingMessages = parseMessageFromJSON(JSONArray(upcomingMessages))
        for (message in parsedUpcomingMessages) {
            addMessageAsUpcoming(message)
        }

        messageListener?.onMessagesLoaded(fromCache = true)
    }

    /**
     * Entries that Message.fromJSONObject turns into null are skipped. getJSONObject throws if an
     * element is not a JSON object.
     */
    private fun parseMessageFromJSON(data: JSONArray): CopyOnWriteArrayList<Message> {
        val messages = CopyOnWriteArrayList<Message>()
        for (i in 0 until data.length()) {
            val messageObj = data.getJSONObject(i)
            val parsedMessage = Message.fromJSONObject(messageObj)
            if (parsedMessage != null) {
                messages.add(parsedMessage)
            }
        }
        return messages
    }

    /**
     * Because addMessageAsActive runs afterwards, the promoted message is also reported as
     * initialized and announced as available.
     */
    internal fun setUpcomingMessageAsActive(message: Message) {
        removeMessageFromUpcoming(message)
        addMessageAsActive(message)
    }

    internal fun addMessageAsActive(message: Message) {
        // Only messages with an end time are registered so the controller can expire them.
        if (message.getEndAtTime() != null) {
            userWise.schedulableContentController.addEndingSchedulable(message)
        }
        activeMessages.add(message)
        // onMessageAvailable fires in the initialization callback once the server replies, whether
        // or not that call succeeded.
        setMessageAsInitialized(message)
    }

    internal fun removeMessageFromActive(message: Message) {
        // The listener is notified only when the message was present, so a repeated removal does
        // not notify twice.
        if (activeMessages.contains(message)) {
            activeMessages.remove(message)
            messageListener?.onMessageUnavailable(message)
        }
    }

    internal fun addMessageAsUpcoming(message: Message) {
        // An upcoming message without a start time is dropped, so it is neither listed, scheduled
        // nor cached.
        if (message.getStartAtTime() == null) {
            return
        }
        upcomingMessages.add(message)
        userWise.schedulableContentController.addUpcomingSchedulable(message)
    }

    internal fun removeMessageFromUpcoming(message: Message) {
        if (upcomingMessages.contains(message)) {
            upcomingMessages.remove(message)
        }
    }

    private fun setMessageAsInitialized(message: Message) {
        apiRequestor.setCampaignMessageAsInitialized(message) {
            if (it.isError) {
                Logger.log(
                    "Failed to set message ${message.id} as initialized",
                    true
                )
            }
            messageListener?.onMessageAvailable(message)
        }
    }

    internal fun commitToCache() {
        val prefs = getSharedPrefs()
        val editor = prefs?.edit()
        // Without a context there is no preferences file, so nothing is written.
        if (editor == null) {
            return
        }
        val activeMessagesData = CopyOnWriteArrayList<JSONObject>()
        for (message in activeMessages) {
            activeMessagesData.add(message.toJSONObject())
        }
        editor.putString(ACTIVE_MESSAGES_CACHE_NAME, JSONArray(activeMessagesData).toString())

        val upcomingMessagesData = CopyOnWriteArrayList<JSONObject>()
        for (message in upcomingMessages) {
            upcomingMessagesData.add(message.toJSONObject())
        }
        editor.putString(UPCOMING_MESSAGES_CACHE_NAME, JSONArray(upcomingMessagesData).toString())

        // apply() writes to disk asynchronously; the call returns before the data is stored.
        editor.apply()
    }

    private fun getSharedPrefs(): SharedPreferences? {
        val appContext = userWise.context
        return appContext?.getSharedPreferences(
            SHARED_PREFERENCES_NAME_PREFIX + userWise.userId,
            Context.MODE_PRIVATE
        )
    }
}
