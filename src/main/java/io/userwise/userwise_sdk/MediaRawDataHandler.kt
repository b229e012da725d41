/*
 * Callback that receives a decoded Bitmap or an error; both methods default to no-ops.
 */
package io.userwise.userwise_sdk

import android.graphics.Bitmap

interface MediaRawDataHandler {
  fun onSuccess(data: Bitmap) {}
  fun onError() {}
}
