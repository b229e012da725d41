/*
 * Float variable: value is the current Float, else the declared default.
 */
package io.userwise.userwise_sdk.variables

data class FloatVariable(override val name: String, override val defaultValue: Float): Variable(
    name,
    VariableType.FLOAT,
    defaultValue
) {
    val value: Float
        get() = getFloat() ?: defaultValue
}
