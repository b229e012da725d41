/*
 * Callbacks for message loading and for a message becoming available or unavailable.
 */
package io.userwise.userwise_sdk.messages

interface MessageEventListener {
    fun onMessagesLoaded(fromCache: Boolean) {}
    fun onMessageAvailable(message: Message)
    fun onMessageUnavailable(message: Message)
}
