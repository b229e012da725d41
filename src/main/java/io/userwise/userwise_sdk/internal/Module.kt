package io.userwise.userwise_sdk.internal

/**
 *  Implemented by internal SDK modules; exposes the module's name.
 */
internal interface Module {
    /**
     * Name of the module implementing this interface.
     */
    val moduleName: String
}
