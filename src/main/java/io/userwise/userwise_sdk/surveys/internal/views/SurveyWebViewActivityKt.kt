@file:JvmName("SurveyWebViewActivityKt")

package io.userwise.userwise_sdk.surveys.internal.views

// Intent String Extra Field that represents the Survey that UserWise is loading
const val INTENT_SURVEY_DATA = "INTENT_SURVEY_DATA"

// Intent String Extra Field that represents the unique Response ID for survey
const val INTENT_RESPONSE_ID = "survey_response_id"

// Intent String Extra Field that represents the 
// unique Survey URL that UserWise is loading in WebView
const val INTENT_SURVEY_URL = "survey_url"
