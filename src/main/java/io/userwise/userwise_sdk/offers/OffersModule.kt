/*
 * Keeps the offers of a UserWise session. Once a session is initialized, it fetches active and
 * upcoming offers from the API. If that request fails, it falls back to a per-user
 * SharedPreferences cache, and it writes both lists back to that cache after a successful fetch
 * and whenever UserWise stops. Active offers with an end time and upcoming offers with a start
 * time are handed to the schedulable content controller, and setUpcomingOfferAsActive moves an
 * offer from one list to the other. Impressions are created through the API, then dismissed or
 * accepted by hiding the popup, updating their state and notifying offerListener.
 */
package io.userwise.userwise_sdk.offers

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.offers.internal.views.OfferPopup

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal const val MODULE_NAME: String = "OffersModule"
internal const val ACTIVE_OFFERS_CACHE_NAME: String = "active_offers_"
internal const val UPCOMING_OFFERS_CACHE_NAME: String = "upcoming_offers_"
/**
 * The preferences file name is this prefix plus userWise.userId, so each user id gets its own file
 * holding both cache keys.
 */
internal const val SHARED_PREFERENCES_NAME_PREFIX: String = "userwise_offers_"

/**
 * Creating a new instance of this class will enable the system in which offers can be fetched via UserWise.
 */
class OffersModule internal constructor(val userWise: UserWise, sessionData: SessionData): Module {
    override val moduleName: String
        get() = MODULE_NAME

    private val apiRequestor: APIRequestor = APIRequestor(sessionData = sessionData)

    var offerListener: OfferEventListener? = null
    var isInitializationActive: Boolean = false
        private set

    // region cached offer helpers

    private var hasCacheBeenLoaded = false
    /**
     * Copy-on-write lists allow iteration while other calls add or remove entries. These fields
     * are var because onStart swaps in fresh empty lists instead of clearing them.
     */
    private var activeOffers = CopyOnWriteArrayList<Offer>()

    private var upcomingOffers = CopyOnWriteArrayList<Offer>()

    // endregion

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(sessionInitialized: Boolean) {
                if (!sessionInitialized) {
                    // Resetting the flag lets the next failed fetch restore offers from the cache
                    // again.
                    hasCacheBeenLoaded = false

                    // the session isn't initialized yet, so clear out any previously loaded offers
                    upcomingOffers = CopyOnWriteArrayList()
                    activeOffers = CopyOnWriteArrayList()
                }
            }

            override fun onSessionInitialized(sessionId: String) {
                // Offers are requested again on every session initialization.
                loadOffers()
            }

            override fun onStop() {
                // Persists the current lists on stop, so a later failed fetch can restore them.
                commitToCache()
            }
        })
    }

    val isAnOfferActive: Boolean
        get() {
            return OfferPopup.Manager.isAnOfferDisplayed()
        }

    /**
     * Requests a new impression for the given offer and reports the result to the offer listener.
     */
    fun initializeOfferImpression(offer: Offer) {
        // Only one impression request may be in flight. A second call made before the first
        // callback returns is dropped, and the listener is not told.
        if (isInitializationActive) return

        isInitializationActive = true

        apiRequestor.initializeOfferImpressionFromOfferId(offer.id) { apiResponse ->
            isInitializationActive = false

            // The request counts as failed on an API error or when either the offer_impression
            // object or its nested offer object is missing. The listener then receives only the
            // offer id.
            val initializedOfferImpression = apiResponse.data?.optJSONObject("offer_impression")
            val initializedOfferImpressionOffer = initializedOfferImpression?.optJSONObject("offer")
            if (apiResponse.isError || initializedOfferImpression == null || initializedOfferImpressionOffer == null) {
                offerListener?.onOfferImpressionInitializationFailed(offer.id)
                return@initializeOfferImpressionFromOfferId
            }

            // The nested offer is only checked for presence; the impression keeps the caller's
            // offer. getString throws if id or state is absent.
            val offerImpression = OfferImpression(
                id = initializedOfferImpression.getString("id"),
                state = OfferImpressionState.fromString(initializedOfferImpression.getString("state")),
                offer = offer,
            )

            Logger.log("RECEIVED OFFER: ${offer.name}")
            offerListener?.onOfferImpressionInitialized(offerImpression)
        }
    }

    fun updateOfferImpressionState(offerImpression: OfferImpression, newState: OfferImpressionState) {
        // The response is ignored, and no local state or listener changes.
        apiRequestor.updateOfferImpressionState(offerImpression.id, newState) { }
    }

    @Deprecated("Building an offer within UserWise is now defunct. This call will fail.")
    fun showOffer(offerImpression: OfferImpression) {
        // Nothing is shown without a context, or while any other UserWise content is active.
        val context = userWise.context ?: return
        if (userWise.isAnyContentActive()) return

        apiRequestor.generateOfferImpressionEntryLink(offerImpression.id) { apiResponse ->
            val offerUrl = apiResponse.data?.optString("offer_url")
            // A missing or empty offer_url aborts silently.
            if (apiResponse.isError || offerUrl == null || offerUrl == "") {
                return@generateOfferImpressionEntryLink
            }

            OfferPopup.Manager.showOffer(context, offerImpression, offerUrl)
        }
    }

    fun dismissOffer(offerImpression: OfferImpression) {
        OfferPopup.Manager.hideOffer()
        // In both dismissOffer and acceptOffer, the popup is hidden first, then the state is sent,
        // then the listener is notified.
        offerImpression.updateState(newState = OfferImpressionState.DISMISSED)
        offerListener?.onOfferDismissed(offerImpression)
    }

    fun acceptOffer(offerImpression: OfferImpression) {
        OfferPopup.Manager.hideOffer()
        offerImpression.updateState(newState = OfferImpressionState.ACCEPTED)
        offerListener?.onOfferAccepted(offerImpression)
    }

    // region offer management

    internal fun loadOffers() {
        apiRequestor.getCampaignOffers { apiResponse ->
            val responses = apiResponse.data
            if (apiResponse.isError || responses == null) {
                // The cache is read at most once until onStart clears the flag. Adding appends to
                // the lists, so repeated failures would otherwise add the cached offers again.
                if (!hasCacheBeenLoaded) {
                    setOffersFromCache()
                }

                return@getCampaignOffers
            }

            setOffersFromAPI(responses)
            // A successful fetch refreshes the cache immediately.
            commitToCache()
        }
    }

    private fun setOffersFromAPI(responses: JSONObject) {
        // A missing "active" or "upcoming" array is treated as empty.
        parseOfferFromJSON(responses.optJSONArray("active") ?: JSONArray()).forEach { offer ->
            addOfferAsActive(offer)
        }

        parseOfferFromJSON(responses.optJSONArray("upcoming") ?: JSONArray()).forEach { offer ->
            addOfferAsUpcoming(offer)
        }

        offerListener?.onOffersLoaded(fromCache = false)
    }

    private fun setOffersFromCache() {
        hasCacheBeenLoaded = true

        val prefs = sharedPrefs

        // A missing context or key yields "[]". An empty cache then adds nothing but still fires
        // onOffersLoaded with fromCache = true.
        val activeOffersRaw = prefs?.getString(ACTIVE_OFFERS_CACHE_NAME, null) ?: "[]"
        parseOfferFromJSON(JSONArray(activeOffersRaw)).forEach { offer ->
            addOfferAsActive(offer)
        }

        val upcomingOffersRaw = prefs?.getString(UPCOMING_OFFERS_CACHE_NAME, null) ?: "[]"
        parseOfferFromJSON(JSONArray(upcomingOffersRaw)).forEach { offer ->
            addOfferAsUpcoming(offer)
        }

        offerListener?.onOffersLoaded(fromCache = true)
    }

    private fun parseOfferFromJSON(data: JSONArray): List<Offer> {
        return buildList {
            for (i in 0 until data.length()) {
                val offerJSON = data.getJSONObject(i)
                // Entries that Offer.fromJSONObject rejects with null are skipped. getJSONObject
                // throws if an element is not an object.
                Offer.fromJSONObject(offerJSON)?.let { offer ->
                    add(offer)
                }
            }
        }
    }

    internal fun setUpcomingOfferAsActive(offer: Offer) {
        removeOfferFromUpcoming(offer)
        addOfferAsActive(offer)
    }

    internal fun addOfferAsActive(offer: Offer) {
        // Only offers with an end time are scheduled for ending, but the listener hears of every
        // added offer.
        if (offer.getEndAtTime() != null) {
            userWise.schedulableContentController.addEndingSchedulable(offer)
        }

        activeOffers.add(offer)
        offerListener?.onOfferAvailable(offer)
    }

    internal fun removeOfferFromActive(offer: Offer) {
        // onOfferUnavailable fires only if the offer was actually in the active list.
        if (activeOffers.contains(offer)) {
            activeOffers.remove(offer)
            offerListener?.onOfferUnavailable(offer)
        }
    }

    internal fun addOfferAsUpcoming(offer: Offer) {
        // An upcoming offer without a start time is neither stored nor scheduled.
        if (offer.getStartAtTime() == null) return
        upcomingOffers.add(offer)
        userWise.schedulableContentController.addUpcomingSchedulable(offer)
    }

    internal fun removeOfferFromUpcoming(offer: Offer) {
        if (upcomingOffers.contains(offer)) {
            upcomingOffers.remove(offer)
        }
    }

    internal fun commitToCache() {
        // Without a context there is no preferences file, so nothing is persisted.
        val editor = sharedPrefs?.edit() ?: return

        editor.putString(ACTIVE_OFFERS_CACHE_NAME, JSONArray(activeOffers.map { offer -> offer.toJSONObject() }).toString())
        editor.putString(UPCOMING_OFFERS_CACHE_NAME, JSONArray(upcomingOffers.map { offer -> offer.toJSONObject() }).toString())
        // apply() saves asynchronously, so this call does not wait for the disk write.
        editor.apply()
    }

    // endregion

    private val sharedPrefs: SharedPreferences?
        get() = userWise.context?.getSharedPreferences("$SHARED_PREFERENCES_NAME_PREFIX${userWise.userId}", Context.MODE_PRIVATE)
}
