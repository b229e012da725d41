/*
 * Boolean variable: value is the current boolean, else the declared default.
 */
package io.userwise.userwise_sdk.variables

data class BooleanVariable(override val name: String, override val defaultValue: Boolean): Variable(
    name,
    VariableType.BOOLEAN,
    defaultValue
) {
    val value: Boolean
        get() = getBoolean() ?: defaultValue
}
