/*
 * Runs the SDK inside an Activity as a game would. onCreate turns on debug mode, sets a host
 * override, defines four variables with defaults and installs one listener per module, and only
 * then calls initialize. onStart and onStop forward the Activity's lifecycle to the SDK. Most
 * callbacks print what arrives. Each module's loaded callback adds one name to loaded, which
 * ExampleGameRun polls until all six names are present.
 */
package examples

import android.app.Activity
import android.os.Bundle
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.campaigns.CampaignEventListener
import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.events.GameEventsListener
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.messages.MessageEventListener
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferEventListener
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveyEventListener
import io.userwise.userwise_sdk.variables.BooleanVariable
import io.userwise.userwise_sdk.variables.FloatVariable
import io.userwise.userwise_sdk.variables.IntegerVariable
import io.userwise.userwise_sdk.variables.StringVariable
import io.userwise.userwise_sdk.variables.Variable
import io.userwise.userwise_sdk.variables.VariablesEventListener

/** A game's Activity that uses the SDK as a game would; it prints what the SDK hands it. */
class ExampleGame : Activity() {
    /** What has finished loading, so that the runner knows when to go on. */
    val loaded = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserWise.debugMode = true
        UserWise.hostOverride = "staging.api-host.example"
        // Each variable gets its name and a default. ExampleGameRun later prints every variable's
        // currentValue once variables have loaded.
        UserWise.variables.defineVariables(arrayOf<Variable>(
            IntegerVariable("coins", 100), FloatVariable("xp_boost", 1.0f),
            StringVariable("welcome_text", "Hi"), BooleanVariable("holiday_mode", false)
        ))
        // The state listener is added rather than assigned, unlike the module listeners below. It
        // only reports the new session id.
        UserWise.addStateListener(object : UserWiseStateListener {
            override fun onSessionInitialized(sessionId: String) = println("Session started: $sessionId")
        })
        UserWise.offers.offerListener = object : OfferEventListener {
            override fun onOfferAvailable(offer: Offer) = println("Offer available: ${offer.name} (${offer.cost})")
            override fun onOfferUnavailable(offer: Offer) = println("Offer gone: ${offer.name}")
            override fun onOfferImpressionInitialized(offerImpression: OfferImpression) = println("Offer impression: ${offerImpression.id}")
            // loaded is a set, so a module that reports more than one load still counts once
            // toward the six names.
            override fun onOffersLoaded(fromCache: Boolean) { loaded += "offers" }
        }
        UserWise.messages.messageListener = object : MessageEventListener {
            override fun onMessageAvailable(message: Message) = println("Message: ${message.title} - ${message.body}")
            override fun onMessageUnavailable(message: Message) = println("Message gone: ${message.title}")
            override fun onMessagesLoaded(fromCache: Boolean) { loaded += "messages" }
        }
        UserWise.surveys.surveyListener = object : SurveyEventListener {
            override fun onSurveyAvailable(survey: Survey) = println("Survey available: ${survey.name}")
            override fun onSurveyUnavailable(survey: Survey) = println("Survey gone: ${survey.name}")
            override fun onSurveysLoaded(fromCache: Boolean) { loaded += "surveys" }
        }
        UserWise.events.eventsListener = object : GameEventsListener {
            override fun onEventsLoaded(fromCache: Boolean) { loaded += "events" }
            override fun onEventActive(event: GameEvent) = println("Event active: ${event.name}")
            override fun onEventInactive(event: GameEvent) = println("Event over: ${event.name}")
        }
        UserWise.variables.variableListener = object : VariablesEventListener {
            override fun onVariablesLoaded(fromCache: Boolean) { loaded += "variables" }
        }
        UserWise.campaigns.campaignListener = object : CampaignEventListener {
            // This load callback takes no fromCache flag, unlike the other five modules.
            override fun onTriggeredCampaignsLoaded() { loaded += "campaigns" }
        }
        // Called last, with the same API key that ExampleGameRun gives LiveOpsApiStandIn. The
        // player id is fixed, so every run acts as the same player.
        UserWise.initialize(this, "example-api-key", "example-player")
    }

    /**
     * SdkTest makes the same UserWise.onStart call after initialize. It calls UserWise.onStop in
     * its teardown and in restartSession.
     */
    override fun onStart() {
        super.onStart()
        UserWise.onStart()
    }

    override fun onStop() {
        super.onStop()
        UserWise.onStop()
    }
}
