package io.userwise.userwise_sdk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.messages.MessageEventListener
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferEventListener
import io.userwise.userwise_sdk.offers.OfferImpression
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.api.LiveOpsApiStandIn
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The API is always built with this key. A test passing another apiKey starts the SDK with a key
 * the API does not hold, and awaitSession then defaults to false.
 */
const val API_KEY = "test-api-key"

/** Starts the SDK the way a game does, against the API stand-in serving the content a test gives. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    /**
     * Replaced by a new API on every startSession.
     */
    protected lateinit var api: LiveOpsApiStandIn
    protected lateinit var activity: Activity
    /** UserWise is one object for the whole JVM: each test has its own user and names. */
    protected val tag = UUID.randomUUID().toString().take(8)
    protected val userId = "player-$tag"
    protected val offersAvailable = CopyOnWriteArrayList<String>()
    protected val knownOffers = java.util.concurrent.ConcurrentHashMap<String, Offer>()
    protected val offersUnavailable = CopyOnWriteArrayList<String>()
    protected val offersLoaded = CopyOnWriteArrayList<Boolean>()
    protected val offerImpressions = CopyOnWriteArrayList<OfferImpression>()

    /** Sets an offer listener that records the ids of the offers it hears of. */
    protected fun listenToOffers() {
        UserWise.offers.offerListener = object : OfferEventListener {
            override fun onOfferAvailable(offer: Offer) {
                offersAvailable += offer.id
                // The Offer is kept by id so that a test can make an impression of it later.
                knownOffers[offer.id] = offer
            }
            override fun onOfferUnavailable(offer: Offer) { offersUnavailable += offer.id }
            override fun onOfferImpressionInitialized(offerImpression: OfferImpression) { offerImpressions += offerImpression }
            override fun onOffersLoaded(fromCache: Boolean) { offersLoaded += fromCache }
        }
    }

    protected val messagesAvailable = CopyOnWriteArrayList<Message>()
    protected val messagesUnavailable = CopyOnWriteArrayList<String>()
    protected val messagesLoaded = CopyOnWriteArrayList<Boolean>()

    /** Sets a message listener that records the messages it hears of. */
    protected fun listenToMessages() {
        UserWise.messages.messageListener = object : MessageEventListener {
            override fun onMessagesLoaded(fromCache: Boolean) { messagesLoaded += fromCache }
            override fun onMessageAvailable(message: Message) { messagesAvailable += message }
            override fun onMessageUnavailable(message: Message) { messagesUnavailable += message.id }
        }
    }

    /** A triggerable campaign whose id, impression id and one offer's id are [id], fired by [trigger]. */
    protected fun campaign(id: String, trigger: String, session: Int = 1, total: Int = 9, cooldown: Int = 0, more: String = "") =
        """{"id": "$id", "name": "$id", "campaign_impression_id": "$id", "offers": [{"id": "$id", "cost": 1.99}] $more,
            "trigger": {$trigger, "quota": {"total_remaining_triggers": $total, "session_remaining_triggers": $session,
            "trigger_cooldown_seconds": $cooldown}}}"""

    /** Starts a session for [user] against [content]; with [awaitSession], waits until it is initialized. */
    protected fun startSession(content: JSONObject, user: String = userId, apiKey: String = API_KEY, awaitSession: Boolean = apiKey == API_KEY) {
        // Each session gets a fresh API serving only the content given.
        api = LiveOpsApiStandIn(content, API_KEY)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserWise.hostOverride = "staging.api-host.example"
        UserWise.initialize(activity, apiKey, user)
        // onStart after initialize begins the session that awaitSession waits for.
        UserWise.onStart()
        if (awaitSession) runUntil { UserWise.isSessionInitialized() }
    }

    /** Stops the session and starts a new one for [user] against [content]. */
    protected fun restartSession(content: JSONObject, user: String) {
        // The old session stops before its API is closed.
        UserWise.onStop()
        api.close()
        startSession(content, user)
    }

    @After
    fun stopSdk() {
        // UserWise outlives the test. Stopping it and dropping the listeners keeps callbacks from
        // landing in a finished test's lists.
        UserWise.onStop()
        // api is unset if the test failed before startSession.
        if (::api.isInitialized) api.close()
        UserWise.offers.offerListener = null
        UserWise.surveys.surveyListener = null
        UserWise.messages.messageListener = null
        UserWise.events.eventsListener = null
        UserWise.variables.variableListener = null
        UserWise.campaigns.campaignListener = null
    }

    /** Runs the main looper, where the SDK's answers arrive, until [done] holds. */
    protected fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails the test on timeout instead of looping forever.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            // The main looper runs queued work only when idled. The sleep gives other threads time
            // to post theirs.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [ms] so that whatever is due has happened. */
    protected fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // The timeout is ms + 1000, so runUntil cannot time out before ms has passed.
        runUntil(ms + 1000) { System.currentTimeMillis() >= end }
    }

    /** Posts [message] to the SDK's JS bridge in [webView], as the page's script does. */
    protected fun postFromPage(webView: WebView, message: String) {
        // The bridge is looked up by the name the SDK registers in the WebView.
        val bridge = shadowOf(webView).getJavascriptInterface("UserWiseAndroidBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    }

    /** An ISO 8601 UTC time [seconds] from now. */
    protected fun inSeconds(seconds: Long): String = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString()
}
