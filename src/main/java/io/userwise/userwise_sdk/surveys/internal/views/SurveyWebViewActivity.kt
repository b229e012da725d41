package io.userwise.userwise_sdk.surveys.internal.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import io.userwise.userwise_sdk.R
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.views.WebViewClient
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveysModule

import org.json.JSONObject

// Intent String Extra Field that represents the Survey that UserWise is loading
const val INTENT_SURVEY_DATA = "INTENT_SURVEY_DATA"

// Intent String Extra Field that represents the unique Response ID for survey
const val INTENT_RESPONSE_ID = "survey_response_id"

// Intent String Extra Field that represents the 
// unique Survey URL that UserWise is loading in WebView
const val INTENT_SURVEY_URL = "survey_url"

/** Activity  to handle loading Survey that is defined as a Web View */
class SurveyWebViewActivity : Activity() {
    // WebView loaded to show Survey
    private var webView: WebView? = null

    // UserWise Splash Screen with logo to show while WebView loads
    private var userwiseSplashScreen: RelativeLayout? = null

    // Linear Layout which wraps the WebView and Splash Screen
    private var rootLayout: LinearLayout? = null

    /**
     * Built during field initialization, before onCreate, so the handler only stores this activity
     * and must not touch views or intent data until callbacks arrive.
     */
    private var webViewListener: SurveyWebViewListener = SurveyWebViewHandler(this)
    private var jsBridge: JSBridge? = null

    // Unique Response ID to survey
    private var surveyResponseId: String? = null

    // Unique Survey URL which is loaded to WebView
    private var surveyUrl: String? = null

    // Survey Object that is taken for response
    private var survey: Survey? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra parses as an empty object, so Survey.fromJSONObject must cope with "{}".
        val surveyData = intent.getStringExtra(INTENT_SURVEY_DATA) ?: "{}"
        survey = Survey.fromJSONObject(JSONObject(surveyData))
        surveyUrl = intent.getStringExtra(INTENT_SURVEY_URL)
        surveyResponseId = intent.getStringExtra(INTENT_RESPONSE_ID)

        userwiseSplashScreen = buildSplashScreen()
        rootLayout = buildRootLayoutView()
        webView = buildWebView()

        rootLayout?.gravity = Gravity.CENTER
        rootLayout?.addView(userwiseSplashScreen)
        // The splash is added first, so it sits above the WebView in the vertical layout until the
        // page load succeeds and the splash is removed.
        rootLayout?.addView(webView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        // Set root layout to the content view factoring in the Splash Screen and WebView
        setContentView(rootLayout)
    }

    /**
     * Runs on every restart as well, so the URL is reloaded and didEnterSurvey fires again each
     * time the activity returns to the foreground.
     */
    override fun onStart() {
        super.onStart()

        // If no URL was provided, just close the activity
        val surveyUrl = this.surveyUrl ?: ""
        if (surveyUrl.isEmpty()) {
            // An empty or missing URL ends the activity without firing didEnterSurvey; onStop
            // still runs, so onSurveyClosed may still be reported.
            finish()
            return
        }

        webView?.loadUrl(surveyUrl)
        webViewListener.didEnterSurvey()
    }

    /**
     * Any stop, including the app going to the background, counts as closing the survey and
     * finishes the activity.
     */
    override fun onStop() {
        super.onStop()
        webViewListener.didCloseSurvey()
    }

    /**
     * Builds a UserWise Splash Screen with progress bar to run, along with background properties
     * Uses the default Style info or custom based on UserWise Instance
     */
    private fun buildSplashScreen(): RelativeLayout {
        val relativeLayout = RelativeLayout(this)
        relativeLayout.setBackgroundColor(
            SurveySplashScreenStyles.getSplashScreenBackgroundColor(this)
        )
        relativeLayout.layoutParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            )

        // A generated id avoids collisions with other view ids in the hierarchy.
        val logoId = ViewCompat.generateViewId()

        val logoImageView = ImageView(this)
        logoImageView.layoutParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply { addRule(RelativeLayout.CENTER_IN_PARENT, -1) }
        logoImageView.setImageDrawable(SurveySplashScreenStyles.getLogo(this))
        logoImageView.id = logoId

        val progressBar = ProgressBar(this)
        progressBar.layoutParams =
            RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                .apply {
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    // Raw pixels, not dp, so the visible gap changes with screen density.
                    bottomMargin = 50
                }
        progressBar.animate()

        val progressDrawable = ContextCompat.getDrawable(this, R.drawable.progress)
        progressBar.setIndeterminateDrawable(progressDrawable)
        // The tint is applied after the drawable is set, so it tints the drawable the bar actually
        // uses.
        DrawableCompat.setTint(
            progressBar.indeterminateDrawable, SurveySplashScreenStyles.getPrimaryColor(this)
        )

        relativeLayout.addView(logoImageView)
        relativeLayout.addView(progressBar)

        return relativeLayout
    }

    /**
     * Root Layout that will be shown which will contain the Splash Screen and Web View
     */
    private fun buildRootLayoutView(): LinearLayout {
        val linearLayout = LinearLayout(this)
        linearLayout.gravity = Gravity.CENTER
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        return linearLayout
    }

    /**
     * Builds WebView to be shown to user and passes UserWise Logic to interact with WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView(): WebView = WebView(this).apply {
        webViewClient = WebViewClient(webViewListener)
        layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )

        // Kept in a field so the object passed to the page stays reachable from the activity.
        jsBridge = JSBridge(webViewListener)
        settings.javaScriptEnabled = true
        // The page calls window.UserWiseAndroidBridge.postMessage(...) with the strings handled in
        // JSBridge.
        addJavascriptInterface(jsBridge as JSBridge, "UserWiseAndroidBridge")
    }

    /**
     * super is never called, so the back button does nothing; the survey can only end through the
     * page or a stop.
     */
    override fun onBackPressed() {
        // Closing surveys manually is not allowed
    }

    class SurveyWebViewHandler(context: Context) : SurveyWebViewListener {

        /**
         * The cast requires this handler to be built only with a SurveyWebViewActivity.
         */
        private val activity: SurveyWebViewActivity = context as SurveyWebViewActivity
        private val surveyModule: SurveysModule = UserWise.surveys

        // Set once the survey has failed or closed, so the stop that follows reports nothing more.
        private var hasEnded = false

        override fun didPageLoadFail() {
            if (hasEnded) return
            hasEnded = true
            val survey = activity.survey
            val responseId = activity.surveyResponseId
            // Listener callbacks fire only when both survey and response id are present; cleanup
            // below runs regardless.
            if (null != survey && null != responseId) {
                surveyModule.surveyListener?.onSurveyEnterFailed(survey, responseId)
            }

            // The flag is cleared before finishing so another survey can start.
            surveyModule.isTakingSurvey = false
            activity.finish()
        }

        override fun didPageLoadSuccessfully() {
            activity.webView?.visibility = View.VISIBLE
            activity.rootLayout?.removeView(activity.userwiseSplashScreen)
        }

        override fun didEnterSurvey() {
            val survey = activity.survey
            val responseId = activity.surveyResponseId
            if (null != survey && null != responseId) {
                surveyModule.surveyListener?.onSurveyEntered(survey, responseId)
            }

            // Hidden until the page reports a successful load, so the splash stays visible in the
            // meantime.
            activity.webView?.visibility = View.INVISIBLE
        }

        override fun didCompleteSurvey() {
            val survey = activity.survey
            val responseId = activity.surveyResponseId
            if (null != survey && null != responseId) {
                surveyModule.surveyListener?.onSurveyCompleted(survey, responseId)
            }
        }

        /**
         * May be reached twice, once from the page's close message and once from onStop; only the
         * first reports onSurveyClosed.
         */
        override fun didCloseSurvey() {
            if (hasEnded) return
            hasEnded = true
            val survey = activity.survey
            val responseId = activity.surveyResponseId
            if (null != survey && null != responseId) {
                surveyModule.surveyListener?.onSurveyClosed(survey, responseId)
            }

            surveyModule.isTakingSurvey = false
            activity.finish()
        }

        /**
         * The page's "survey_loaded" message has no effect; the reveal is driven by
         * didPageLoadSuccessfully instead.
         */
        override fun didSurveyLoad() {}
    }

    companion object {
        /**
         * Creates a new Activity Intent to launch a new Survey
         */
        @JvmStatic
        fun newIntent(
            context: Activity,
            survey: Survey,
            surveyResponseId: String,
            surveyUrl: String
        ) {
            // Despite the name, this starts the activity immediately and returns nothing.
            val intent = Intent(context, SurveyWebViewActivity::class.java)
            intent.putExtra(INTENT_SURVEY_DATA, survey.toJSONObject().toString())
            intent.putExtra(INTENT_RESPONSE_ID, surveyResponseId)
            intent.putExtra(INTENT_SURVEY_URL, surveyUrl)

            context.startActivity(intent)
        }

        /**
         * Creates a new Activity Intent to launch a new Survey
         */
        @Suppress("unused")
        @JvmStatic
        fun newIntent(context: Activity, surveyResponseId: String, surveyUrl: String) {
            val intent = Intent(context, SurveyWebViewActivity::class.java)
            // Sends a survey built from an empty string, so survey-level callbacks receive that
            // placeholder survey.
            intent.putExtra(INTENT_SURVEY_DATA, Survey("").toJSONObject().toString())
            intent.putExtra(INTENT_RESPONSE_ID, surveyResponseId)
            intent.putExtra(INTENT_SURVEY_URL, surveyUrl)

            context.startActivity(intent)
        }
    }
}
