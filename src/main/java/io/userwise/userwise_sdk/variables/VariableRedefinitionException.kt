/*
 * Exception type that only carries a message, with no extra state.
 */
package io.userwise.userwise_sdk.variables

class VariableRedefinitionException(message: String): Exception(message)
