/*
 * Exercises the session lifecycle of the UserWise singleton against the recorded API. Starting
 * with a user id and a context initializes the app user, then loads each content module with the
 * new session id. Stopping writes each module's cache to shared preferences. Listener
 * registration, debug mode and log handlers live on UserWise or the global logger rather than on
 * the test, so each test that changes them restores them in a finally block. Other cases cover
 * refused starts, the user id being held while running, and retrying an initialize that fails or
 * answers without a session id.
 */
package io.userwise.userwise_sdk

import android.content.Context
import android.os.Build
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.logging.Handler
import java.util.logging.LogRecord

class SessionTest : SdkTest() {
    /**
     * One empty entry per content section, so every module the session loads has something to
     * answer from; variable_groups feeds the upcoming-variables load.
     */
    private val everyModule = JSONObject("""{"offers": [], "surveys": [], "messages": [], "campaign_events": [],
        "triggerable_campaigns": [], "variables": {}, "variable_groups": []}""")
    /**
     * Records listener callbacks in arrival order as "start:<flag>", "session:<id>" and "stop", so
     * a test can compare the whole sequence at once.
     */
    private val heard = mutableListOf<String>()
    private val listener = object : UserWiseStateListener {
        override fun onStart(sessionInitialized: Boolean) { heard += "start:$sessionInitialized" }
        override fun onSessionInitialized(sessionId: String) { heard += "session:$sessionId" }
        override fun onStop() { heard += "stop" }
    }

    @Test
    fun startInitializesTheAppUserAndLoadsEveryModuleAndStopWritesTheCaches() {
        UserWise.addStateListener(listener)
        try {
            startSession(everyModule)
            val loads = listOf("offers/", "get_surveys/", "messages/", "campaign_events/", "variables/",
                "upcoming_campaign_variables/", "triggerable_campaigns/")
            // The modules load asynchronously after the session starts, so the test waits until
            // all seven routes have been requested for this user before asserting.
            runUntil { loads.all { api.requests("$userId/$it").isNotEmpty() } }

            // single() also checks that the app user was initialized exactly once during this
            // start.
            val initialize = api.requests("appusers/$userId/").single()
            assertEquals("GET", initialize.method)
            assertEquals("android", initialize.query["platform"])
            assertEquals("2.0.3", initialize.query["sdk_version"])
            assertEquals(Build.VERSION.RELEASE, initialize.query["os_version"])
            // "start:false" shows onStart fired before a session existed; the session callback
            // then carries the same id UserWise exposes afterwards.
            assertEquals(listOf("start:false", "session:${UserWise.sessionId}"), heard)
            // Module loads must pass the session id from initialize as a query parameter.
            assertTrue(api.requests("/offers/").single().query["session_id"] == UserWise.sessionId)

            UserWise.onStop()
            assertEquals("stop", heard.last())
            // Each pair is a preferences-file suffix and a key that must exist in it after onStop,
            // one per cached module; the file is named userwise_<suffix>_<userId>.
            for ((prefs, key) in listOf("offers" to "active_offers_", "messages" to "active_messages_",
                    "events" to "active_events_", "campaigns" to "triggerable_campaigns_")) {
                assertTrue(prefs, activity.getSharedPreferences("userwise_${prefs}_$userId", Context.MODE_PRIVATE).contains(key))
            }
        } finally {
            UserWise.removeStateListener(listener)
        }
    }

    @Test
    fun startIsRefusedWithoutAUserIdOrAContext() {
        // Each half leaves exactly one requirement missing, so a refused start can be pinned on
        // that requirement alone.
        UserWise.userId = null
        UserWise.onStart()
        assertFalse(UserWise.isRunning)

        UserWise.userId = userId
        UserWise.context = null
        UserWise.onStart()
        assertFalse(UserWise.isRunning)
    }

    @Test
    fun theUserIdIsKeptWhileRunningAndANewOneAfterStopStartsANewSession() {
        startSession(everyModule)
        val firstSession = UserWise.sessionId
        // Assigning another id while running is ignored: the getter still returns the id the
        // session started with.
        UserWise.userId = "intruder-$tag"
        assertEquals(userId, UserWise.userId)

        UserWise.onStop()
        // After stop, a new id is accepted, and onStart must open a fresh session and initialize
        // that new app user once.
        UserWise.initialize(activity, API_KEY, "next-$tag")
        UserWise.onStart()
        runUntil { UserWise.isSessionInitialized() }

        assertNotEquals(firstSession, UserWise.sessionId)
        assertEquals(1, api.requests("appusers/next-$tag/").size)
    }

    @Test
    fun aFailedInitializeIsRetriedAfterThirtySeconds() {
        val startedAt = System.currentTimeMillis()
        // Starts with a key other than API_KEY, so the first initialize is rejected.
        startSession(everyModule, apiKey = "wrong-key")
        runUntil { api.requests("appusers/$userId/").isNotEmpty() }
        // A second of waiting shows that the failure is not retried at once.
        runFor(1000)
        assertFalse(UserWise.isSessionInitialized())

        // The retry can succeed only once the key is right; the 40-second wait covers the
        // 30-second retry delay.
        UserWise.setApiKey(API_KEY)
        runUntil(40_000) { UserWise.isSessionInitialized() }
        assertEquals(2, api.requests("appusers/$userId/").size)
        // At least 29 s elapsed proves success came from the delayed retry, not an early one.
        assertTrue(System.currentTimeMillis() - startedAt >= 29_000)
    }

    @Test
    fun anAnswerWithoutASessionIdIsNoSessionAndIsRetried() {
        // An answer that claims was_initialized but carries no session_id, which the SDK must
        // treat as no session.
        val content = JSONObject().put("session", JSONObject().put("was_initialized", true))
        // awaitSession is false because this start never produces a session to wait for.
        startSession(content, awaitSession = false)
        runUntil { api.requests("appusers/$userId/").isNotEmpty() }
        runFor(300)
        assertFalse(UserWise.isSessionInitialized())

        // The test relies on the API answering from this same object, so removing "session" lets
        // the next initialize get a normal answer without a restart.
        content.remove("session")
        runUntil(40_000) { UserWise.isSessionInitialized() }
        // Two initialize requests: the one without an id and the retry.
        assertEquals(2, api.requests("appusers/$userId/").size)
    }

    @Test
    fun removedStateListenersHearNothingAndDebugModeLogsOnlyWhatIsNotSensitive() {
        val logged = mutableListOf<String>()
        // Captures every message published on the UserWiseSDK java.util.logging logger.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        UserWise.addStateListener(listener)
        // Removed straight away, so no callback may reach heard during the session.
        UserWise.removeStateListener(listener)
        java.util.logging.Logger.getLogger("UserWiseSDK").addHandler(handler)
        try {
            UserWise.debugMode = true
            startSession(everyModule)
            runUntil { api.requests("triggerable_campaigns/").isNotEmpty() }

            assertTrue(heard.isEmpty())
            assertTrue(logged.contains("Initializing app user $userId"))
            // No logged message may contain a URL.
            assertFalse(logged.any { it.contains("https://") })
            // With debug mode off, a full stop and start must log nothing at all.
            UserWise.debugMode = false
            logged.clear()
            UserWise.onStop()
            UserWise.onStart()
            runFor(300)
            assertTrue(logged.isEmpty())
        } finally {
            UserWise.debugMode = false
            java.util.logging.Logger.getLogger("UserWiseSDK").removeHandler(handler)
        }
    }
}
