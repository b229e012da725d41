/*
 * Drives a survey from load to close through the UserWise surveys module and the
 * SurveyWebViewActivity it starts, under Robolectric. openSurvey loads one active survey,
 * initializes and accepts its invite, and builds the activity from the intent the SDK queued. The
 * tests then check the splash layout, the loaded URL and the listener events, and feed page
 * callbacks and bridge messages to the web view. heard is a CopyOnWriteArrayList because callbacks
 * can arrive on threads other than the test's.
 */
package io.userwise.userwise_sdk

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveyEventListener
import io.userwise.userwise_sdk.surveys.internal.views.SurveyWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SurveysTest : SdkTest() {
    private val heard = CopyOnWriteArrayList<String>()
    /**
     * Set by onSurveyAvailable; openSurvey waits on it before asking for an invite.
     */
    private var available: Survey? = null
    /**
     * Survey response id and survey invite id from the last invite that reported both; the
     * response id later forms the survey page URL.
     */
    private var invite: Pair<String, String>? = null
    private val logo = ColorDrawable(Color.GREEN)

    /** Loads the surveys, accepts an invite to the active one and builds the survey screen the SDK started. */
    private fun openSurvey(): ActivityController<SurveyWebViewActivity> {
        // The second color is the one the splash background must show.
        UserWise.surveys.setColors(Color.RED, Color.YELLOW)
        // assertSame later requires this exact drawable instance in the splash ImageView.
        UserWise.surveys.setSplashScreenLogo(logo)
        UserWise.surveys.surveyListener = object : SurveyEventListener {
            override fun onSurveyAvailable(survey: Survey) { available = survey }
            override fun onSurveyUnavailable(survey: Survey) { heard += "unavailable ${survey.id}" }
            override fun onSurveysLoaded(fromCache: Boolean) { heard += "loaded $fromCache" }
            override fun onSurveyEntered(survey: Survey, surveyResponseId: String) { heard += "entered ${survey.id}" }
            override fun onSurveyEnterFailed(survey: Survey, surveyResponseId: String?) { heard += "enter failed ${survey.id}" }
            override fun onSurveyClosed(survey: Survey, surveyResponseId: String) { heard += "closed ${survey.id}" }
            override fun onSurveyCompleted(survey: Survey, surveyResponseId: String) {
                // Completions delivered off the main looper get a suffix, so the expected plain
                // "completed" entry proves delivery on the main thread even when the page posts
                // from another thread.
                heard += "completed ${survey.id}" + if (Looper.myLooper() == Looper.getMainLooper()) "" else " off the main thread"
            }
            override fun onSurveyInviteInitialized(wasSuccessfullyInitialized: Boolean?, survey: Survey, surveyResponseId: String?, surveyInviteId: String?) {
                heard += "invite $wasSuccessfullyInitialized"
                if (surveyResponseId != null && surveyInviteId != null) invite = surveyResponseId to surveyInviteId
            }
        }
        // start_at a minute in the past makes the survey active now rather than upcoming.
        startSession(JSONObject("""{"surveys": [{"id": "s-$tag", "name": "Feedback", "questions_count": 3, "start_at": "${inSeconds(-60)}"}]}"""))
        runUntil { available != null }
        UserWise.surveys.initializeSurveyInvite(available!!)
        runUntil { invite != null }
        // Accepts the invite with the ids from initialization; the API must then receive a true
        // response and the SDK must start the survey activity.
        UserWise.surveys.setSurveyInviteResponse(available!!, invite!!.first, invite!!.second, true)
        // Robolectric does not launch started activities itself, so the test waits for the intent
        // to be queued on the host activity.
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(api.requests("survey_invites/appuser_response").single().body!!.getBoolean("appuser_survey_invite_response"))
        // nextStartedActivity takes the queued intent, and setup drives the new activity through
        // create, start and resume.
        return Robolectric.buildActivity(SurveyWebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    /**
     * The view the activity set as its content is the first child of android.R.id.content.
     */
    private fun layoutOf(screen: SurveyWebViewActivity) = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun webViewOf(screen: SurveyWebViewActivity): WebView {
        val layout = layoutOf(screen)
        // single() asserts exactly one WebView among the layout's direct children.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<WebView>().single()
    }

    @Test
    fun anAcceptedInviteOpensTheSurveyScreenWhichFollowsThePage() {
        val controller = openSurvey()
        val screen = controller.get()
        // Before the page loads, the splash is the first child, holding the logo image and then a
        // progress bar.
        val splash = layoutOf(screen).getChildAt(0) as RelativeLayout
        val webView = webViewOf(screen)
        assertEquals(Color.YELLOW, (splash.background as ColorDrawable).color)
        assertSame(logo, (splash.getChildAt(0) as ImageView).drawable)
        assertTrue(splash.getChildAt(1) is ProgressBar)
        assertEquals("https://${api.host}/pages/survey/${invite!!.first}", shadowOf(webView).lastLoadedUrl)
        // Event order: load from the network, successful invite, the survey leaving the available
        // set, then entry.
        assertEquals(listOf("loaded false", "invite true", "unavailable s-$tag", "entered s-$tag"), heard)
        assertTrue(UserWise.isAnyContentActive())

        // A second invite while the survey is open must report failure.
        UserWise.surveys.initializeSurveyInvite(available!!)
        runUntil { heard.last() == "invite false" }

        // Finishing the expected URL must remove the splash, leaving only the web view, and make
        // it visible.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals(1, layoutOf(screen).childCount)
        assertEquals(View.VISIBLE, webView.visibility)
        postFromPage(webView, "survey_loaded")
        // The page's script calls the bridge on a thread of its own.
        thread { postFromPage(webView, "survey_completed") }.join()
        postFromPage(webView, "survey_force_closed")
        runUntil { screen.isFinishing }
        // The closed event is checked only after pause and stop; completion must come before it,
        // and closed must be reported once.
        controller.pause().stop()
        assertEquals(listOf("completed s-$tag", "closed s-$tag"), heard.takeLast(2))
        assertEquals(1, heard.count { it.startsWith("closed") })
        assertFalse(UserWise.isAnyContentActive())
    }

    @Test
    fun aSurveyPageFromAnotherHostEndsTheSurvey() {
        val controller = openSurvey()
        val screen = controller.get()
        val webView = webViewOf(screen)

        // A finished page on a host other than the API's counts as a failed entry: the listener
        // hears "enter failed", the screen finishes and no survey is being taken.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/survey")
        controller.pause().stop()

        assertEquals("enter failed s-$tag", heard.last())
        assertTrue(screen.isFinishing)
        assertFalse(UserWise.surveys.isTakingSurvey)
    }
}
