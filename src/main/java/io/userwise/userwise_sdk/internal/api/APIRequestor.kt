/*
 * Builds and sends every HTTP call the SDK makes to its backend, one method per endpoint, and
 * hands each result to the caller's callback. Each endpoint method chooses a path and an optional
 * body or query map. generateUrl then turns that path into a full URL, adding the fixed API prefix
 * and the current session id. One of the private send helpers queues a Volley request with the
 * API-key header and a single-attempt retry policy. The request is never retried, and the handler
 * receives either the parsed response or the Volley error, but not both.
 */
package io.userwise.userwise_sdk.internal.api

import android.app.Activity
import android.net.Uri
import android.util.Base64

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest

import io.userwise.userwise_sdk.PlayerAttribute
import io.userwise.userwise_sdk.PlayerEvent
import io.userwise.userwise_sdk.Region
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.utils.APIConfiguration
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.internal.utils.UserWiseUtility
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.offers.OfferImpressionState
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.variables.Variable

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket timeout in milliseconds that all three send helpers use. Because they also set zero
 * retries, a request that gets no answer fails once, after about ten seconds.
 */
const val DEFAULT_TIMEOUT_MS = 10000

/**
 * Reads sessionData on every call instead of caching it: externalId goes into the path, sessionId
 * into the query string and apiKey into the header. A change to those values affects only requests
 * built after the change.
 */
internal class APIRequestor(val sessionData: SessionData) {

    /**
     * Not scoped to an app user. A mediaId of "42" becomes /api/sdk/v1/media/42, plus session_id
     * if one is set.
     */
    internal fun getMediaData(mediaId: String, handler: (JSONObjectResponse)->Unit) {
        sendJSONRequest(
            Request.Method.GET,
            generateUrl("media/" + mediaId),
            null,
            handler
        )
    }

    /**
     * Uses the given URL as is and skips generateUrl. No session_id is added, the X-Api-Key header
     * is not set, and the response comes back as a stream rather than JSON.
     */
    internal fun getMediaRawData(mediaUrl: String, handler: (InputStreamResponse)->Unit) {
        val uri = Uri.parse(mediaUrl)
        sendInputStreamFileRequest(
            Request.Method.GET,
            uri,
            handler
        )
    }

    /**
     * Sends a single event wrapped in a one-element "events" array, together with the campaign
     * impression ids it triggered. The body looks like
     * {"events":[{...}],"triggered_campaign_impression_ids":[...]}.
     */
    internal fun assignEvent(playerEvent: PlayerEvent, triggeredCampaignImpressionIds: List<String>, handler: (JSONObjectResponse)->Unit) {
        val jsonDict = mapOf(
            "events" to JSONArray(listOf(playerEvent.toJSONObject())),
            "triggered_campaign_impression_ids" to JSONArray(triggeredCampaignImpressionIds)
        )
        val body = JSONObject(jsonDict)

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/events")

        Logger.log("Assigning new event ${playerEvent.event_id} with attributes ${playerEvent.attributes} to app user at $urlStr.", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Sends all the attributes in one POST. Each attribute is converted with its own toJSONObject.
     */
    internal fun setAttributes(attributes: List<PlayerAttribute>, triggeredCampaignImpressionIds: List<String>, handler: (JSONObjectResponse)->Unit) {
        val jsonDict = mapOf(
            "attributes" to JSONArray(attributes.map { it.toJSONObject() }),
            "triggered_campaign_impression_ids" to JSONArray(triggeredCampaignImpressionIds)
        )
        val body = JSONObject(jsonDict)

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/attributes")

        Logger.log("Assigning new attributes $attributes to app user at $urlStr.", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Posts the region's JSON form together with the triggered impression ids, under
     * /regions/transition.
     */
    internal fun transitionToRegion(region: Region, triggeredCampaignImpressionIds: List<String>, handler: (JSONObjectResponse)->Unit) {
        val body = JSONObject(mapOf(
            "region" to region.toJSONObject(),
            "triggered_campaign_impression_ids" to triggeredCampaignImpressionIds
        ))

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/regions/transition")

        Logger.log("Transitioning to region ${region.name} to app user at $urlStr.", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Returns at once. Building and sending the request happen inside a coroutine, which waits for
     * the IDFA before the URL exists, so the handler runs later. UserWise.context must be an
     * Activity, because it is cast to one for the carrier, connection, country and language
     * lookups.
     */
    internal fun initializeAppuser(handler: (JSONObjectResponse)->Unit) {
        GlobalScope.launch {
            val idfa = UserWiseUtility.getIDFA().await() ?: ""
            val bodyArgs = hashMapOf<String, Any?>(
                "idfa" to idfa,
                "carrier" to UserWiseUtility.getPhoneCarrier(UserWise.context as Activity),
                "platform" to "android",
                "os_version" to UserWiseUtility.getOsVersion(),
                "app_device" to UserWiseUtility.getDeviceType(),
                "connection_type" to UserWiseUtility.getConnectionType(UserWise.context as Activity),
                "sdk_version" to UserWiseUtility.getSDKVersion(),
                "country" to UserWiseUtility.getCountry(UserWise.context as Activity),
                "language" to UserWiseUtility.getLanguage(UserWise.context as Activity),
                "timezone" to UserWiseUtility.getTimeZone()
            )

            // The device details travel as query parameters on a GET, not as a JSON body. The
            // trailing "/" in the path gives an empty last segment when generateUrl splits it.
            val urlStr = generateUrl("appusers/" + sessionData.externalId + "/", bodyArgs)

            Logger.log("Initializing app user at $urlStr", true)
            sendJSONRequest(
                Request.Method.GET,
                urlStr,
                null,
                handler
            )
        }
    }

    /**
     * Fetches the offers available to the current app user. The parsed result goes to the handler.
     */
    internal fun getCampaignOffers(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/offers/")

        Logger.log("Retrieving offers from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Asks the server to create an offer impression for offerId. The id of the new impression
     * comes back in the handler's response, and it is what the state-update and entry-link calls
     * below take.
     */
    internal fun initializeOfferImpressionFromOfferId(offerId: String, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/offer_impressions/initialize")

        val body = JSONObject(mapOf(
            "offer_id" to offerId
        ))

        Logger.log("Initializing new offer impression at $urlStr", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Sends the impression's new state as the string held in state.state.
     */
    internal fun updateOfferImpressionState(offerImpressionId: String, state: OfferImpressionState, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/offer_impressions/update_state")

        val body = JSONObject(mapOf(
            "offer_impression_id" to offerImpressionId,
            "state" to state.state
        ))

        Logger.log("Updating state of offer impression at $urlStr", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Posts the impression id to get an entry URL for it. The URL comes back in the JSON response.
     */
    internal fun generateOfferImpressionEntryLink(offerImpressionId: String, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/offer_impressions/entry_url/")

        val body = JSONObject(mapOf("offer_impression_id" to offerImpressionId))

        Logger.log("Generating an offer impression entry link at $urlStr", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Fetches the surveys available to the current app user.
     */
    internal fun getCampaignSurveys(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/get_surveys/")

        Logger.log("Retrieving surveys from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Posts only the survey's id. The response carries the survey response id that the invite and
     * entry-link calls below need.
     */
    internal fun getSurveyResponseId(survey: Survey, handler: (JSONObjectResponse)->Unit) {
        val body = JSONObject(mapOf(
            "survey_id" to survey.id
        ))

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/surveys/get_response_id/")
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Records an invite as shown for an existing survey response. The response is expected to
     * carry the invite id that setSurveyInviteResponse takes.
     */
    internal fun initializeSurveyInvite(surveyResponseId: String, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/survey_invites/initialize")

        val body = JSONObject(mapOf(
            "survey_response_id" to surveyResponseId
        ))

        Logger.log("Initializing new survey invite as shown at $urlStr", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Sends the user's yes/no answer to an invite as a JSON boolean. Both the response id and the
     * invite id are needed to identify it.
     */
    internal fun setSurveyInviteResponse(surveyResponseId: String, surveyInviteId: String, surveyInviteResponse: Boolean, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/survey_invites/appuser_response")

        val body = JSONObject(mapOf(
            "survey_response_id" to surveyResponseId,
            "survey_invite_id" to surveyInviteId,
            "appuser_survey_invite_response" to surveyInviteResponse
        ))

        Logger.log("Setting survey invite response at $urlStr", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Posts the survey response id to get the next survey URL.
     */
    internal fun generateSurveyResponseEntryLink(surveyResponseId: String, handler: (JSONObjectResponse)->Unit)
    {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/survey_url/")

        Logger.log("Generating next survey url from $urlStr", true)
        val body = JSONObject(mapOf(
            "survey_response_id" to surveyResponseId
        ))

        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Fetches the in-app messages for the current app user.
     */
    internal fun getCampaignMessages(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/messages/")

        Logger.log("Retrieving messages from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Sends message_id in the query string and posts no body, unlike the push-notification calls,
     * which put their fields in a JSON body.
     */
    internal fun setCampaignMessageAsInitialized(message: Message, handler: (JSONObjectResponse)->Unit) {
        val args = hashMapOf<String, Any?>(
            "message_id" to message.id
        )

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/message_impressions/initialize", args)

        Logger.log("Setting message ${message.id} as initialized at $urlStr with $args", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Same pattern as the call above: the query string carries message_id and a fixed state of
     * "viewed", with no body.
     */
    internal fun setCampaignMessageAsViewed(message: Message, handler: (JSONObjectResponse)->Unit) {
        val args = hashMapOf<String, Any?>(
            "message_id" to message.id,
            "state" to "viewed"
        )

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/message_impressions/update_state", args)

        Logger.log("Setting message ${message.id} as viewed at $urlStr with $args", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Registers the token for the current app user with device_type fixed to "android". Unlike the
     * message calls, the fields go in the JSON body.
     */
    internal fun registerDeviceToken(deviceToken: String, handler: (JSONObjectResponse)->Unit) {
        val args = hashMapOf(
            "device_type" to "android",
            "device_token" to deviceToken
        )

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/push_notifications/register_device_token")

        Logger.log("Registering device token $deviceToken at $urlStr with $args", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            JSONObject(args),
            handler
        )
    }

    /**
     * The state is always "viewed" and is sent in the JSON body with the notification id.
     */
    internal fun setCampaignPushNotificationAsViewed(pushNotificationId: String, handler: (JSONObjectResponse)->Unit) {
        val args = hashMapOf(
            "push_notification_id" to pushNotificationId,
            "state" to "viewed"
        )

        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/push_notifications/update_state")

        Logger.log("Setting push notification $pushNotificationId as viewed at $urlStr with $args", true)
        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            JSONObject(args),
            handler
        )
    }

    /**
     * Fetches the variable values currently in force for this app user.
     */
    internal fun getCurrentVariables(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/variables/")

        Logger.log("Retrieving all variables from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Fetches variable groups from campaigns that have not started yet.
     */
    internal fun getUpcomingVariableGroups(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/upcoming_campaign_variables/")

        Logger.log("Retrieving upcoming variable groups from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Not scoped to an app user; posts to variables/. Each Variable becomes one entry in the
     * "definition" list. For example, a variable named "coins" with default 10 becomes
     * {"key":"coins","data_type":<its type string>,"value":10}.
     */
    internal fun setVariableDefinitions(variables: List<Variable>, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("variables/")

        Logger.log("Setting new variable definitions @ $urlStr", true)
        val bodyDefinition = variables.map {
            mapOf(
                "key" to it.name,
                "data_type" to it.type.type,
                "value" to it.defaultValue
            )
        }
        val bodyMap = mapOf(
            "definition" to bodyDefinition
        )
        val body = JSONObject(bodyMap)

        sendJSONRequest(
            Request.Method.POST,
            urlStr,
            body,
            handler
        )
    }

    /**
     * Fetches all campaign events for this app user.
     */
    internal fun getGameEvents(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/campaign_events/")

        Logger.log("Retrieving game events from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Fetches one campaign event by id, to get its latest configuration.
     */
    internal fun getGameEvent(gameEventId: String, handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/campaign_events/" + gameEventId)

        Logger.log("Retrieving latest game event configuration from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Fetches the campaigns this app user can trigger.
     */
    internal fun getTriggerableCampaigns(handler: (JSONObjectResponse)->Unit) {
        val urlStr = generateUrl("appusers/" + sessionData.externalId + "/triggerable_campaigns/")

        Logger.log("Retrieving triggerable campaigns from $urlStr", true)
        sendJSONRequest(
            Request.Method.GET,
            urlStr,
            null,
            handler
        )
    }

    /**
     * Returns the API key as UTF-8 bytes in Base64, for the X-Api-Key header.
     */
    private fun encodedApiKey(): String {
        val bytes = sessionData.apiKey?.toByteArray(Charsets.UTF_8) ?: return ""
        // Base64.DEFAULT inserts line breaks in long output and ends with a newline. Removing them
        // keeps the header value on one line.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replace("\n", "")
    }

    private fun generateUrl(path: String, queryParams: HashMap<String, Any?>? = null): Uri {
        val urlBuilder = Uri.Builder()
            .scheme(APIConfiguration.API_SCHEME)
            .encodedAuthority(APIConfiguration.API_HOST)
            .appendPath("api")
            .appendPath("sdk")
            .appendPath("v1")
        // Each piece between slashes is appended as its own segment, and appendPath
        // percent-encodes it. For example, "appusers/u1/variables/" yields the segments appusers,
        // u1, variables and an empty final piece.
        path.split("/").forEach {
            urlBuilder.appendPath(it)
        }
        // session_id is omitted entirely when there is no session, rather than sent as an empty
        // value.
        if (sessionData.sessionId != null) {
            urlBuilder.appendQueryParameter("session_id", sessionData.sessionId)
        }
        // The extra parameters follow session_id. Their order among themselves comes from HashMap
        // iteration, not from the order in which they were inserted.
        queryParams?.forEach {
            urlBuilder.appendQueryParameter(it.key, it.value as String)
        }
        return urlBuilder.build()
    }

    /**
     * Used only for raw media downloads. It gets the same emulator host rewrite and retry policy
     * as the JSON helpers, but sets no custom headers.
     */
    private fun sendInputStreamFileRequest(method: Int, url: Uri, responseHandler: (InputStreamResponse)->Unit) {
        var urlStr = url.toString()
        // The emulator reaches the host machine's local server through 10.0.2.2
        if (url.host == "lvh.me" && url.port == 3000) {
            urlStr = urlStr.replace("lvh.me", "10.0.2.2")
        }
        val inputStreamRequest = InputStreamVolleyRequest(method, urlStr,
            Response.Listener { response -> responseHandler(InputStreamResponse(response, null)) },
            Response.ErrorListener { error -> responseHandler(InputStreamResponse(null, error)) }
        )
        // DefaultRetryPolicy(timeout, 0, 1.0f) means one attempt with no retries, so the
        // multiplier of 1.0 never applies.
        inputStreamRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1.0f)
        RequestManager.requestQueue.add(inputStreamRequest)
    }
    /**
     * Overload for endpoints whose response is a JSON array. Kotlin chooses between the two
     * helpers by the handler type and the declared type of the body.
     */
    private fun sendJSONRequest(method: Int, url: Uri, body: JSONArray?, responseHandler: (JSONArrayResponse)->Unit) {
        var urlStr = url.toString()
        // The emulator reaches the host machine's local server through 10.0.2.2
        if (url.host == "lvh.me" && url.port == 3000) {
            urlStr = urlStr.replace("lvh.me", "10.0.2.2")
        }

        // The key is encoded once, when the request is built, and the header override captures
        // that string rather than re-reading sessionData later.
        val encodedApiKeyStr = encodedApiKey()
        val jsonRequest = object : JsonArrayRequest(method, urlStr, body,
            Response.Listener { response -> responseHandler(JSONArrayResponse(response, null)) },
            Response.ErrorListener { error -> responseHandler(JSONArrayResponse(null, error)) }
        ) {
            // Replaces Volley's default headers with exactly two, so any header added by default
            // elsewhere is not sent.
            override fun getHeaders(): MutableMap<String, String> {
                val params = mutableMapOf<String, String>()
                params["Content-Type"] = "application/json"
                params["X-Api-Key"] = encodedApiKeyStr

                return params
            }
        }
        jsonRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1.0f)
        RequestManager.requestQueue.add(jsonRequest)
    }
    /**
     * Overload used by every endpoint in this class. Either response or error is non-null in the
     * JSONObjectResponse passed to the handler, depending on which Volley listener fires.
     */
    private fun sendJSONRequest(method: Int, url: Uri, body: JSONObject?, responseHandler: (JSONObjectResponse)->Unit) {
        var urlStr = url.toString()
        // The emulator reaches the host machine's local server through 10.0.2.2
        if (url.host == "lvh.me" && url.port == 3000) {
            urlStr = urlStr.replace("lvh.me", "10.0.2.2")
        }

        val encodedApiKeyStr = encodedApiKey()
        // A null body makes Volley send no request body, which is what all the GET calls and the
        // message-impression POSTs rely on.
        val jsonRequest = object : JsonObjectRequest(method, urlStr, body,
                Response.Listener { response -> responseHandler(JSONObjectResponse(response, null)) },
                Response.ErrorListener { error -> responseHandler(JSONObjectResponse(null, error)) }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = mutableMapOf<String, String>()
                params["Content-Type"] = "application/json"
                params["X-Api-Key"] = encodedApiKeyStr

                return params
            }
        }
        // Same single-attempt policy as the other helpers. A failed POST is therefore never resent
        // by Volley, and it reaches the handler as an error.
        jsonRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, 1.0f)
        RequestManager.requestQueue.add(jsonRequest)
    }
}
