/*
 * Exercises the offer popup. showActiveOffer loads two offers, initializes an impression of the
 * active one, shows it and pulls the popup's WebView out by reflection. The tests then play the
 * page's side through the WebView client and the JS bridge. The impression's server state follows
 * the page's messages, viewed then accepted. A page that finishes on another URL never shows the
 * dialog and releases the active content.
 */
package io.userwise.userwise_sdk

import android.webkit.WebView
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.offers.OfferImpressionState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OffersTest : SdkTest() {
    private val accepted = mutableListOf<OfferImpression>()
    private val dismissed = mutableListOf<OfferImpression>()

    /** Loads the offers, makes an impression of the active one and shows it; returns the popup's WebView. */
    private fun showActiveOffer(): Pair<OfferImpression, WebView> {
        listenToOffers()
        val listener = UserWise.offers.offerListener!!
        // Delegating with by listener keeps SdkTest's recording of offers and impressions while
        // adding accept and dismiss recording.
        UserWise.offers.offerListener = object : io.userwise.userwise_sdk.offers.OfferEventListener by listener {
            override fun onOfferAccepted(offerImpression: OfferImpression) { accepted += offerImpression }
            override fun onOfferDismissed(offerImpression: OfferImpression) { dismissed += offerImpression }
        }
        startSession(JSONObject("""{"offers": [
            {"id": "now", "name": "Starter", "cost": 0.99, "start_at": "${inSeconds(-60)}", "end_at": "${inSeconds(3600)}"},
            {"id": "later", "name": "Winter", "start_at": "${inSeconds(3600)}"}]}"""))
        runUntil { offersLoaded.isNotEmpty() }
        // Only now is active, since later starts in an hour. knownOffers holds the Offer object
        // the listener received.
        UserWise.offers.initializeOfferImpression(knownOffers.getValue("now"))
        runUntil { offerImpressions.isNotEmpty() }
        val impression = offerImpressions.single()
        @Suppress("DEPRECATION")
        UserWise.offers.showOffer(impression)
        // Waits for the entry URL request and for the SDK to report content active, the state the
        // page callbacks below act on.
        runUntil { api.requests("entry_url/").isNotEmpty() && UserWise.isAnyContentActive() }
        // The popup keeps its WebView to itself; the test reaches it to play the page's part.
        val popupClass = Class.forName("io.userwise.userwise_sdk.offers.internal.views.OfferPopup")
        // get(null) reads offerPopup as a static field. Renaming either private field in
        // OfferPopup makes this reflection throw.
        val popup = popupClass.getDeclaredField("offerPopup").apply { isAccessible = true }.get(null)
        return impression to popupClass.getDeclaredField("webView").apply { isAccessible = true }.get(popup) as WebView
    }

    @Test
    fun anActiveOfferIsShownInThePopupAndItsImpressionFollowsThePage() {
        val (impression, webView) = showActiveOffer()
        assertEquals(listOf(false), offersLoaded)
        assertEquals(listOf("now"), offersAvailable)
        assertEquals(OfferImpressionState.INITIALIZED, impression.state)
        assertEquals(knownOffers["now"], impression.offer)
        assertEquals("https://${api.host}/pages/offer/${impression.id}", shadowOf(webView).lastLoadedUrl)

        // Robolectric's shadow WebView loads no page, so the test calls the client's
        // onPageFinished with the loaded URL itself. Only after this does a dialog appear.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // offer_loaded is expected to move the server-side impression to viewed, and
        // offer_accepted below moves it to accepted.
        postFromPage(webView, "offer_loaded")
        runUntil { api.offerImpressionStates[impression.id] == "viewed" }
        postFromPage(webView, "offer_accepted")
        runUntil { api.offerImpressionStates[impression.id] == "accepted" }

        assertEquals(listOf(impression), accepted)
        assertFalse(dialog.isShowing)
        assertFalse(UserWise.isAnyContentActive())
        // Dismissing after accepting still reaches both the server and the listener.
        UserWise.offers.dismissOffer(impression)
        runUntil { api.offerImpressionStates[impression.id] == "dismissed" }
        assertEquals(listOf(impression), dismissed)
    }

    @Test
    fun anOfferPageFromAnotherHostNeverShowsThePopupAndReleasesIt() {
        val (_, webView) = showActiveOffer()

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/offer")
        // runFor lets anything posted by onPageFinished run before the checks.
        runFor(100)

        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(UserWise.isAnyContentActive())
    }

    @Test
    fun aBlankOfferPageFailsLikeAnotherHost() {
        val (_, webView) = showActiveOffer()

        // No looper pumping follows, so the popup must be released within the onPageFinished call.
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")

        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(UserWise.isAnyContentActive())
    }
}
