/*
 * Acts as the SDK's single entry point: it holds the session state that the API requestor and
 * every feature module share, and it drives the lifecycle. Callers supply context, API key and
 * user id, then onStart checks them, notifies state listeners, starts the app-user session request
 * and registers the Firebase push token, while onStop marks the SDK stopped so the user id can
 * change again. Session initialization schedules another attempt 30 seconds after each failure
 * until the server reports an initialized session with an id. Media helpers fetch image metadata,
 * keep it in memory by media id, and store downloaded bytes on disk under a hash of the URL.
 * Events, attributes and region changes first pass through the trigger controller, and the
 * resulting impression ids go out with the same request.
 */
package io.userwise.userwise_sdk

import android.content.Context
import android.graphics.BitmapFactory
import com.google.firebase.messaging.FirebaseMessaging
import io.userwise.userwise_sdk.campaigns.CampaignsModule
import io.userwise.userwise_sdk.events.EventsModule
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.scheduled.SchedulableContentController
import io.userwise.userwise_sdk.internal.triggers.TriggerableContentController
import io.userwise.userwise_sdk.internal.utils.ConcurrencyHelper
import io.userwise.userwise_sdk.internal.utils.HashUtils
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.internal.utils.UserWiseUtility
import io.userwise.userwise_sdk.messages.MessagesModule
import io.userwise.userwise_sdk.offers.OffersModule
import io.userwise.userwise_sdk.push_notifications.PushNotificationsModule
import io.userwise.userwise_sdk.surveys.SurveysModule
import io.userwise.userwise_sdk.variables.VariablesModule
import org.json.JSONException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException

object UserWise {
    /**
     * Set true by onStart and false by onStop; while true, the userId setter refuses changes.
     */
    var isRunning: Boolean = false
        private set
    var debugMode: Boolean
        get() = sessionData.isDebugMode
        set(value) {
            sessionData.isDebugMode = value
        }

    var userId: String?
        get() = sessionData.externalId
        set(value) {
            // A user change while running is refused with a log line. Since initialize assigns
            // through this setter, calling initialize while running keeps the old user id.
            if (isRunning) return Logger.log("Cannot change userId while UserWise is running. Call onStop first.")
            sessionData.externalId = value
        }

    var context: Context?
        get() = _context?.get()
        set(value) {
            if (value == null) {
                _context = null
            } else {
                // Held weakly so the SDK object does not keep an Activity or other Context alive.
                // Once it is collected the getter returns null, which makes onStart refuse to
                // start and makes the media code skip the disk cache.
                _context = WeakReference(value)
            }
        }

    var hostOverride: String? = null
        set(value) {
            // Only this exact host string is stored; any other assignment, including null, leaves
            // the current value unchanged.
            if (value == "staging.api-host.example")
                field = value
        }

    var httpSchemeOverride: String? = null
        set(_) { }

    var sessionId: String?
        get() = sessionData.sessionId
        set(value) {
            sessionData.sessionId = value
        }
    private var _context: WeakReference<Context>? = null

    /**
     * Stops initializeAppuserSession from sending a second request while one is still in flight.
     */
    private var isRunningInitialization = false

    private val sessionData = SessionData()
    private val apiRequestor: APIRequestor = APIRequestor(sessionData)
    /**
     * Media metadata filled by getMediaInfo and read by loadBitmapFromMediaId, keyed by media id.
     */
    private val loadedMediaInfo = HashMap<String, MediaInfo>()
    /**
     * Notified in insertion order on start, stop and successful session initialization.
     */
    private val stateListeners: MutableList<UserWiseStateListener> = mutableListOf()

    val sdkVersion: String = UserWiseUtility.getSDKVersion()
    val surveys = SurveysModule(this, sessionData)
    val offers = OffersModule(this, sessionData)
    val messages = MessagesModule(this, sessionData)
    val pushNotifications = PushNotificationsModule(this, sessionData)
    val variables = VariablesModule(this, sessionData)
    val events = EventsModule(this, sessionData)
    val campaigns = CampaignsModule(this, sessionData)

    internal val schedulableContentController =
        SchedulableContentController(this)

    internal val triggerableContentController =
        TriggerableContentController(this)


    /**
     * Stored on the shared session data; onStart will not run without it.
     */
    fun setApiKey(apiKey: String) {
        sessionData.apiKey = apiKey
    }


    /**
     * Initialize the UserWise SDK with the user ID, api Key and app context.  These items are
     * required by onStart.
     *
     * @param userId External UserId
     * @param apiKey The api Key
     * @param context App context
     */
    fun initialize(context: Context, apiKey: String, userId: String): UserWise {
        this.context = context
        this.userId = userId
        this.setApiKey(apiKey)
        return this
    }


    /**
     * Call this method in onStart function in your root activity to notify UserWise sdk that app
     * is in foreground and included activities will be active for the user and
     * onStart/onStop hooks will work as needed.
     */
    fun onStart() {
        // Each prerequisite is checked in turn; the first missing one is logged and onStart
        // returns without marking the SDK running.
        if (this.userId == null) return Logger.log("Can't start the UserWise SDK!  A userId is required.")
        if (this.context == null) return Logger.log("Can't start the UserWise SDK!  An app context is required.")
        if (sessionData.apiKey == null) return Logger.log("Can't start the UserWise SDK!  An API Key is required.")
        // If a session exists but was initialized for a different external id, as after a userId
        // change between onStop and onStart, the stored session data is reset so that a new
        // session is requested for the new user.
        if (this.isSessionInitialized() && sessionData.initializedExternalId != sessionData.externalId) sessionData.resetInitializedData()
        this.isRunning = true
        // Listeners learn whether a session already exists before any new initialization request
        // is sent.
        stateListeners.forEach { it.onStart(this.isSessionInitialized()) }
        this.initializeAppuserSession()

        // The push token is fetched on every start; a failed task is only logged, and a non-null
        // token is sent through registerDeviceToken.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.log("Fetching FCM registration token failed ${task.exception}")
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            Logger.log("Refreshed token: $token")
            if (token != null) {
                this.registerDeviceToken(token)
            }
        }
    }

    fun onStop() {
        this.isRunning = false
        stateListeners.forEach { it.onStop() }
    }

    fun addStateListener(stateListener: UserWiseStateListener) {
        stateListeners.add(stateListener)
    }

    fun removeStateListener(stateListener: UserWiseStateListener): Boolean {
        return stateListeners.remove(stateListener)
    }

    /**
     * Needs both the server-reported flag and a session id, so a response without session_id
     * counts as uninitialized.
     */
    fun isSessionInitialized() = sessionData.isInitialized && this.sessionId != null

    /**
     * Whether any UserWise content is being displayed to the user.
     *
     * @return `true` if UserWise content is being displayed.
     */
    fun isAnyContentActive(): Boolean {
        // Only offers and surveys are checked here.
        return (offers.isAnOfferActive || surveys.isTakingSurvey)
    }


    /**
     * Retrieve metadata of the images stored on UserWise Servers
     */
    fun getMediaInfo(mediaId: String, handler: MediaInfoHandler) {
        apiRequestor.getMediaData(mediaId) { apiResponse ->
            if (!apiResponse.isError && apiResponse.data != null && apiResponse.data.has("data")) {
                val media = apiResponse.data.getJSONObject("data")

                // name, content_type and url are required, while byte_size is optional and becomes
                // 0 when missing.
                if (!media.has("name") || !media.has("content_type") || !media.has("url")) {
                    handler.onError()
                    return@getMediaData
                }

                val mediaInfo = MediaInfo(
                    mediaId = mediaId,
                    name = media.optString("name", ""),
                    contentType = media.optString("content_type", ""),
                    byteSize = media.optInt("byte_size", 0),
                    url = media.optString("url", "")
                )

                val variants = media.optJSONObject("variants")
                if (variants != null) {
                    val keys = variants.keys()
                    if (keys != null) {
                        while (keys.hasNext()) {
                            val key = keys.next()
                            // A variant whose value is not a JSON object makes getJSONObject
                            // throw. Missing max_width or max_height become 0 through optInt, and
                            // a missing url becomes an empty string.
                            val variant = variants.getJSONObject(key)
                            if (variant != null) {
                                val maxWidth = variant.optInt("max_width")
                                val maxHeight = variant.optInt("max_height")
                                mediaInfo.addVariant(
                                    MediaVariant(
                                        variantName = key,
                                        maxWidth = maxWidth,
                                        maxHeight = maxHeight,
                                        url = variant.optString("url")
                                    )
                                )
                            }
                        }
                    }
                }

                // Stored before the handler runs, so a later loadBitmapFromMediaId with the same
                // id skips the metadata request.
                this.loadedMediaInfo[mediaId] = mediaInfo
                handler.onSuccess(mediaInfo)
                return@getMediaData
            }

            handler.onError()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun loadBitmapFromMediaId(mediaId: String, ignoreCache: Boolean = false, handler: MediaRawDataHandler) {
        val mediaInfo = this.loadedMediaInfo[mediaId]

        // With metadata already in memory the URL is loaded directly; otherwise metadata is
        // fetched first and the bitmap load chains from its success callback.
        if (mediaInfo != null) return loadBitmapFromURL(mediaInfo.url, ignoreCache, handler)

        this.getMediaInfo(mediaId, object : MediaInfoHandler {
            override fun onError() {
                handler.onError()
            }

            @Throws(IOException::class, NoSuchAlgorithmException::class)
            override fun onSuccess(mediaInfo: MediaInfo) {
                loadBitmapFromURL(mediaInfo.url, ignoreCache, handler)
            }
        })
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun loadBitmapFromURL(mediaUrl: String, ignoreCache: Boolean = false, handler: MediaRawDataHandler) {
        // The hash of the URL is the local file name, so the same URL always maps to the same file
        // in the app's private files directory.
        val savedMediaLocalName = HashUtils.sha256(mediaUrl)

        // Load from disk
        if (!ignoreCache) {
            val file = this.context?.getFileStreamPath(savedMediaLocalName)
            if (file != null && file.exists()) {
                val inputStream = this.context?.openFileInput(savedMediaLocalName)

                // An empty file counts as a miss and falls through to the download.
                if (inputStream != null && inputStream.available() > 0) {
                    val bitmap = BitmapFactory.decodeFileDescriptor(inputStream.fd)
                    inputStream.close()
                    return handler.onSuccess(bitmap)
                }
                inputStream?.close()
            }
        }

        apiRequestor.getMediaRawData(mediaUrl) { apiResponse ->
            val responseData = apiResponse.data
            val responseDataCount = responseData?.size ?: 0
            // A null body counts as zero bytes, so transport errors and empty downloads both end
            // in onError.
            if (apiResponse.isError || responseDataCount == 0) return@getMediaRawData handler.onError()

            // Save the file to storage to reduce the number of download requests
            try {
                val context = this.context
                // With ignoreCache the download is neither read from disk nor written to it.
                if (context != null && !ignoreCache) {
                    val fos: FileOutputStream? =
                        context.openFileOutput(savedMediaLocalName, Context.MODE_PRIVATE)
                    fos?.use { it.write(responseData) }
                }
            } catch (e: Exception) {
                // A failed write is only logged; the bitmap is still decoded from the bytes in
                // memory and handed to the handler.
                Logger.log("Failed to save the media to local storage.")
                e.printStackTrace()
            }

            val bitmap = BitmapFactory.decodeByteArray(responseData, 0, responseDataCount)
            handler.onSuccess(bitmap)
        }
    }

    @Throws(JSONException::class)
    fun assignEvent(playerEvent: PlayerEvent, callback: ((Boolean) -> Unit)?): UserWise {
        // The trigger controller evaluates the event first, and the impression ids of whatever it
        // triggered are sent in the same event request.
        val impressionIds = triggerableContentController.handleTriggerAction(
            playerEvent
        ).map {
            it.triggerableImpressionId
        }

        // The callback receives isError, so true means the request failed.
        apiRequestor.assignEvent(playerEvent, triggeredCampaignImpressionIds = impressionIds) { apiResponse ->
            callback?.invoke(apiResponse.isError)
        }

        return this
    }

    fun setAttributes(playerAttributes: List<PlayerAttribute>, callback: ((Boolean) -> Unit)?): UserWise {
        val impressionIds = mutableListOf<String>()
        // Each attribute is evaluated on its own, and all resulting impression ids are gathered
        // into one list for a single request.
        playerAttributes.forEach {
            val impressions = triggerableContentController.handleTriggerAction(it)

            impressions.forEach { impression ->
                impressionIds.add(impression.triggerableImpressionId)
            }
        }

        apiRequestor.setAttributes(playerAttributes, triggeredCampaignImpressionIds = impressionIds) { apiResponse ->
            callback?.invoke(apiResponse.isError)
        }

        return this
    }

    @Throws(JSONException::class)
    fun transitionToRegion(region: Region, callback: ((Boolean) -> Unit)?): UserWise {
        // Same flow as assignEvent: triggers are evaluated locally before the region change is
        // sent with their impression ids.
        val impressionIds = triggerableContentController.handleTriggerAction(
            region
        ).map {
            it.triggerableImpressionId
        }

        apiRequestor.transitionToRegion(region, triggeredCampaignImpressionIds = impressionIds) { apiResponse ->
            callback?.invoke(apiResponse.isError)
        }

        return this
    }

    fun registerDeviceToken(deviceToken: String) {
        apiRequestor.registerDeviceToken(deviceToken) { apiResponse ->
            if (apiResponse.isError) {
                // A failure is only logged, and nothing here retries the token registration.
                Logger.log("Failed to register device token", true)
            }
        }
    }

    private fun initializeAppuserSession() {
        // Returns early if a request is in flight or a session already exists, so repeated onStart
        // calls and scheduled retries send at most one request at a time.
        if (this.isRunningInitialization || this.isSessionInitialized()) return

        this.isRunningInitialization = true
        Logger.log("Initializing app user ${this.userId}")

        apiRequestor.initializeAppuser { apiResponse ->
            this.isRunningInitialization = false

            if (apiResponse.isError) {
                sessionData.isInitialized = false
                retryAppuserInitialization()
                return@initializeAppuser
            }

            // Records which user the session belongs to, so onStart can detect a later user
            // change.
            sessionData.initializedExternalId = this.userId
            // For example, a response with was_initialized true but no session_id leaves sessionId
            // null, so the check below schedules a retry.
            sessionData.isInitialized = apiResponse.data?.optBoolean("was_initialized", false) ?: false
            sessionData.sessionId = apiResponse.data?.optString("session_id", null)

            if (!this.isSessionInitialized()) return@initializeAppuser retryAppuserInitialization()

            Logger.log("Successfully initialized session for ${this.userId}!")

            // The empty-string fallback only matters for the type; the check above already ensures
            // sessionId is set.
            stateListeners.forEach { it.onSessionInitialized(sessionData.sessionId ?: "") }
        }
    }

    private fun retryAppuserInitialization() {
        // 5000 × 6 = 30,000 ms, so the next attempt comes about 30 seconds after a failure and
        // goes through the same guards in initializeAppuserSession.
        ConcurrencyHelper.runOnceAfter("RetryAppuserInitialization", delayMs = 5000L * 6) {
            Logger.log("Retrying appuser initialization...")
            this.initializeAppuserSession()
        }
    }
}
