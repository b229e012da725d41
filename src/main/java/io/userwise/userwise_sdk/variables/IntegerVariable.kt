/*
 * Integer variable: value is the current Int, else the declared default.
 */
package io.userwise.userwise_sdk.variables

data class IntegerVariable(override val name: String, override val defaultValue: Int): Variable(
    name,
    VariableType.INTEGER,
    defaultValue
) {
    val value: Int
        get() = getInteger() ?: defaultValue
}
