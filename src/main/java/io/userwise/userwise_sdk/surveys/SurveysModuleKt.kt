package io.userwise.userwise_sdk.surveys

/**
 * Returned by getModuleName to identify this module.
 */
internal const val MODULE_NAME = "SurveysModule"
