/*
 * Callback for a media info request; both methods default to doing nothing, and onSuccess may
 * throw.
 */
package io.userwise.userwise_sdk

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface MediaInfoHandler {
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun onSuccess(mediaInfo: MediaInfo) {}
  fun onError() {}
}
