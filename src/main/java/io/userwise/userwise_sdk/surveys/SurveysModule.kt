/*
 * Keeps the active and upcoming survey lists filled from the API once a session exists, and
 * registers them with the scheduler by their start and end times. It also takes one survey through
 * a chain of async calls: response id, then invite, then invite answer, then entry link, then the
 * web view activity. Each step reports back through surveyListener, and the caller passes the ids
 * from onSurveyInviteInitialized into setSurveyInviteResponse. The isTakingSurvey flag is shared
 * by these steps and stops a second invite or web view while it is set.
 */
package io.userwise.userwise_sdk.surveys

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.surveys.internal.views.SurveySplashScreenStyles
import io.userwise.userwise_sdk.surveys.internal.views.SurveyWebViewActivity
import org.json.JSONArray
import java.util.concurrent.CopyOnWriteArrayList

internal const val MODULE_NAME = "SurveysModule"

class SurveysModule internal constructor(
    val userWise: UserWise,
    sessionData: SessionData
) : Module {
    /**
     * Every network call goes through this requestor, and each result comes back in a callback.
     */
    private val apiRequestor = APIRequestor(sessionData)

    // Surveys
    private var activeSurveys = CopyOnWriteArrayList<Survey>()
    /**
     * Holds only surveys that have a start time; see addSurveyAsUpcoming.
     */
    private var upcomingSurveys = CopyOnWriteArrayList<Survey>()

    /**
     * Set to true just before the web view is launched; while it is true, invite setup and web
     * view launch are refused.
     */
    var isTakingSurvey = false


    /**
     * Each outcome is reported with a safe call, so when no listener is set, results are dropped
     * without any error.
     */
    var surveyListener: SurveyEventListener? = null

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(sessionInitialized: Boolean) {
                // When start reports no initialized session, both lists are replaced with new
                // empty ones, so surveys from an earlier session are not offered.
                if (!sessionInitialized) {
                    this@SurveysModule.upcomingSurveys = CopyOnWriteArrayList()
                    this@SurveysModule.activeSurveys = CopyOnWriteArrayList()
                }
            }

            // Surveys are fetched only at this point, once a session id exists for the requestor
            // to use.
            override fun onSessionInitialized(sessionId: String) {
                loadSurveysFromAPI()
            }

            override fun onStop() {}
        })

    }

    override val moduleName = MODULE_NAME

    /**
     * The styles object is shared, so the logo applies to any splash screen shown after this call.
     */
    fun setSplashScreenLogo(logo: Drawable) {
        SurveySplashScreenStyles.setLogo(logo)
    }

    /**
     * A null argument leaves that color as it is.
     */
    fun setColors(primaryColor: Int?, splashScreenBackgroundColor: Int?) {
        if (primaryColor != null) {
            SurveySplashScreenStyles.setPrimaryColor(primaryColor)
        }
        if (splashScreenBackgroundColor != null) {
            SurveySplashScreenStyles.setSplashScreenBackgroundColor(splashScreenBackgroundColor)
        }
    }

    /**
     * First step. Missing data gives "" through the elvis operator, and a missing key gives ""
     * from optString, so the isEmpty check catches both cases and reports failure with a null
     * response id.
     */
    fun initializeSurveyInvite(survey: Survey) {
        apiRequestor.getSurveyResponseId(survey) { apiResponse ->
            if (apiResponse.isError) {
                surveyListener?.onSurveyEnterFailed(survey, null)
                return@getSurveyResponseId
            }

            val surveyResponseId = apiResponse.data?.optString("survey_response_id") ?: ""
            if (surveyResponseId.isEmpty()) {
                surveyListener?.onSurveyEnterFailed(survey, null)
                return@getSurveyResponseId
            }

            initializeSurveyInvite(survey, surveyResponseId)

        }
    }

    /**
     * The flag is checked before the request is made. A successful response must contain
     * survey_invite_id; otherwise the listener gets false with null ids.
     */
    private fun initializeSurveyInvite(survey: Survey, surveyResponseId: String) {
        if (isTakingSurvey) {
            Logger.log("App user is already taking a survey. Cannot initialize survey invite.")
            surveyListener?.onSurveyInviteInitialized(false, survey, null, null)
            return
        }

        apiRequestor.initializeSurveyInvite(surveyResponseId) { apiResponse ->
            if (apiResponse.isError) {
                surveyListener?.onSurveyInviteInitialized(false, survey, null, null)
                return@initializeSurveyInvite
            }

            val data = apiResponse.data
            val surveyInviteId = if (data != null && data.has("survey_invite_id")) {
                data.getString("survey_invite_id")
            } else {
                null
            }
            if (surveyInviteId == null) {
                surveyListener?.onSurveyInviteInitialized(false, survey, null, null)
                return@initializeSurveyInvite
            }

            Logger.log("Survey invite successfully marked as shown.")
            surveyListener?.onSurveyInviteInitialized(true, survey, surveyResponseId, surveyInviteId)
        }
    }

    /**
     * Only a request that succeeds with an accepting answer (true) moves on to the survey. A
     * decline or an error produces no listener callback here.
     */
    fun setSurveyInviteResponse(survey: Survey, surveyResponseId: String, surveyInviteId: String, surveyInviteResponse: Boolean) {
        apiRequestor.setSurveyInviteResponse(surveyResponseId, surveyInviteId, surveyInviteResponse = surveyInviteResponse) { apiResponse ->
            if (!apiResponse.isError && surveyInviteResponse) {
                takeNextSurvey(survey, surveyResponseId)
            }
        }
    }

    /**
     * Refused while any other content is active. The survey is removed from the active list before
     * the link request, so it stays removed even if the link request fails.
     */
    private fun takeNextSurvey(survey: Survey, surveyResponseId: String) {
        if (userWise.isAnyContentActive()) {
            surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
            return
        }

        removeSurveyFromActive(survey)

        apiRequestor.generateSurveyResponseEntryLink(surveyResponseId) { apiResponse ->
            if (apiResponse.isError) {
                surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
                return@generateSurveyResponseEntryLink
            }

            val surveyUrl = apiResponse.data?.getString("survey_url")
            if (surveyUrl == null) {
                surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
                return@generateSurveyResponseEntryLink
            }

            Logger.log("Loading survey at url: $surveyUrl", sensitive = true)

            this@SurveysModule.loadSurveyWebView(survey, surveyResponseId, surveyUrl)
        }
    }

    private fun loadSurveyWebView(survey: Survey, surveyResponseId: String, surveyUrl: String) {
        // Checked again because the flag may have changed while the async requests ran. In that
        // case the method returns without telling the listener.
        if(isTakingSurvey) return

        val context = userWise.context

        // Launching the activity needs an Activity context, not just any Context.
        if (context !is Activity) {
            Logger.log("Can't load survey. No application context has been provided.")
            surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
            return
        }

        isTakingSurvey = true
        SurveyWebViewActivity.newIntent(context, survey, surveyResponseId, surveyUrl)
    }

    /**
     * A missing "active" or "upcoming" array is parsed as empty. Parsed surveys are appended to
     * the current lists, and onSurveysLoaded(false) fires only after a successful response.
     */
    internal fun loadSurveysFromAPI() {
        apiRequestor.getCampaignSurveys { apiResponse ->
            if (!apiResponse.isError && apiResponse.data != null) {
                val data = apiResponse.data

                val activeSurveys = parseSurveyFromJSON(data.optJSONArray("active") ?: JSONArray())
                activeSurveys.forEach { survey -> addSurveyAsActive(survey) }

                val upcomingSurveys = parseSurveyFromJSON(data.optJSONArray("upcoming") ?: JSONArray())
                upcomingSurveys.forEach { survey -> addSurveyAsUpcoming(survey) }

                this.surveyListener?.onSurveysLoaded(false)
            }
        }
    }

    /**
     * Entries for which Survey.fromJSONObject returns null are skipped, so the result can be
     * shorter than the array.
     */
    private fun parseSurveyFromJSON(data: JSONArray): List<Survey> {
        val surveys = emptyList<Survey>().toMutableList()

        val surveysCount = data.length()
        for(i in 0 until surveysCount) {
            val surveyObj = data.getJSONObject(i)
            val survey = Survey.fromJSONObject(surveyObj)
            if(survey != null) surveys.add(survey)
        }

        return surveys
    }

    /**
     * Moves a survey from the upcoming list to the active list and fires onSurveyAvailable for it.
     */
    fun setUpcomingSurveyAsActive(survey: Survey) {
        removeSurveyFromUpcoming(survey)
        addSurveyAsActive(survey)
    }

    // - ACTIVE SURVEYS

    internal fun addSurveyAsActive(survey: Survey) {
        // Only surveys with an end time get an ending schedulable; the rest stay active until
        // removed some other way.
        if (survey.getEndAtTime() != null) {
            userWise.schedulableContentController.addEndingSchedulable(survey)
        }
        activeSurveys.add(survey)

        surveyListener?.onSurveyAvailable(survey)
    }

    internal fun removeSurveyFromActive(survey: Survey) {
        // The contains check makes onSurveyUnavailable fire only when a survey was actually
        // removed.
        if (activeSurveys.contains(survey)) {
            activeSurveys.remove(survey)
            surveyListener?.onSurveyUnavailable(survey)
        }
    }

    // - UPCOMING SURVEYS

    internal fun addSurveyAsUpcoming(survey: Survey) {
        // A survey with no start time is dropped: it is neither listed nor scheduled.
        if (survey.getStartAtTime() == null) return
        upcomingSurveys.add(survey)
        userWise.schedulableContentController.addUpcomingSchedulable(survey)
    }

    internal fun removeSurveyFromUpcoming(survey: Survey) {
        // Unlike removal from the active list, this removal sends no listener event.
        if (upcomingSurveys.contains(survey)) {
            upcomingSurveys.remove(survey)
        }
    }
}
