/*
 * Callbacks that report whether a web view page load succeeded or failed.
 */
package io.userwise.userwise_sdk.internal.views

interface UserWiseWebViewListener {
    fun didPageLoadSuccessfully()
    fun didPageLoadFail()
}
