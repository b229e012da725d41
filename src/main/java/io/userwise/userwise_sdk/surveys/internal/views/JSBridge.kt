/*
 * Relays messages from the survey page's JavaScript to a SurveyWebViewListener, mapping three
 * fixed strings to its load, complete and close callbacks.
 */
package io.userwise.userwise_sdk.surveys.internal.views

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import io.userwise.userwise_sdk.internal.utils.Logger

class JSBridge(private val webViewListener: SurveyWebViewListener) {

    @JavascriptInterface
    fun postMessage(msg: String?) {
        msg ?: return
        Logger.log("Received JS message over bridge: $msg", true)

        // Interface calls arrive off the main thread, so dispatch is posted to the main looper;
        // any other string is ignored.
        Handler(Looper.getMainLooper()).post {
            when (msg) {
                "survey_loaded" -> webViewListener.didSurveyLoad()
                "survey_completed" -> webViewListener.didCompleteSurvey()
                "survey_force_closed" -> webViewListener.didCloseSurvey()
            }
        }
    }
}
