package io.userwise.userwise_sdk.surveys.internal.views

import io.userwise.userwise_sdk.internal.views.UserWiseWebViewListener

/** Listener interface for UserWise WebView loading Surveys */
interface SurveyWebViewListener : UserWiseWebViewListener {

    /** Called when the Web View sends a message that the Survey has loaded */
    fun didSurveyLoad()

    /** Called when the Web View sends a message that the Survey has been completed */
    fun didCompleteSurvey()

    /** Called when the Web View sends a message that the Survey should be closed */
    fun didCloseSurvey()

    /** Called when the Web View entered the Survey */
    fun didEnterSurvey()
}
