/*
 * Callbacks an app implements to follow surveys; only availability and unavailability must be
 * implemented, while the load, enter, close, complete and invite callbacks default to doing
 * nothing.
 */
package io.userwise.userwise_sdk.surveys

interface SurveyEventListener {

    fun onSurveyAvailable(survey: Survey)
    fun onSurveyUnavailable(survey: Survey)
    fun onSurveysLoaded(fromCache: Boolean) {}
    fun onSurveyEntered(survey: Survey, surveyResponseId: String) {}
    fun onSurveyEnterFailed(survey: Survey, surveyResponseId: String?) {}
    fun onSurveyClosed(survey: Survey, surveyResponseId: String) {}
    fun onSurveyCompleted(survey: Survey, surveyResponseId: String) {}

    fun onSurveyInviteInitialized(
            wasSuccessfullyInitialized: Boolean?,
            survey: Survey,
            surveyResponseId: String?,
            surveyInviteId: String?
    ) {}
}
