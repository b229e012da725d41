/*
 * Lists the kinds of variable value, each tagged with a lowercase string.
 */
package io.userwise.userwise_sdk.variables

enum class VariableType(val type: String) {
	STRING("string"),
	INTEGER("integer"),
	FLOAT("float"),
	DATETIME("datetime"),
	BOOLEAN("boolean"),
	FILE("file"),
}
