package io.userwise.userwise_sdk.variables

/**
 * Both callbacks have empty default bodies, so a listener overrides only the events it needs.
 */
interface VariablesEventListener {
	/**
	 * Informs when variable values have been loaded,
	 * either from the endpoint or from the local cache.
	 *
	 * @param fromCache Boolean TRUE if the values were loaded from local cache.
	 */
	fun onVariablesLoaded(fromCache: Boolean) {}

	/**
	 * Informs about the variable that have been changed.
	 *
	 * @param variable Variable The variable which has been changed.
	 * @param previousValue The variable value before the change.
	 */
	fun onVariableValueChanged(variable: Variable, previousValue: Any?) {}
}
