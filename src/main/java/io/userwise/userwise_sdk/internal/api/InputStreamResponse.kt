/*
 * Holds downloaded bytes and a Volley error; any non-null error marks it failed.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.VolleyError

internal class InputStreamResponse(
    val data: ByteArray?,
    private val error: VolleyError?,
) {

    val isError: Boolean
        get() = this.error != null
}
