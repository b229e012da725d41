package io.userwise.userwise_sdk.variables

/**
 * This is the name the module reports as its moduleName.
 */
internal const val MODULE_NAME = "VariablesModule"

/**
 * The current user ID is added to this prefix to name the preferences file.
 */
internal const val SHARED_PREFERENCES_NAME_PREFIX = "userwise_variables_"
