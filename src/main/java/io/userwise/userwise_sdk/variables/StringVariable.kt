/*
 * String variable: value is the current String, else the declared default.
 */
package io.userwise.userwise_sdk.variables

data class StringVariable(override val name: String, override val defaultValue: String): Variable(
    name,
    VariableType.STRING,
    defaultValue
) {
    val value: String
        get() = getString() ?: defaultValue
}
