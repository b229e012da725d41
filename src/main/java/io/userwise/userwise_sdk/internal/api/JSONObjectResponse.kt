/*
 * Holds a JSON object and a Volley error; any non-null error marks it failed.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.VolleyError

import org.json.JSONObject

internal class JSONObjectResponse(
    val data: JSONObject?,
    private val error: VolleyError?,
) {

    val isError: Boolean
        get() = this.error != null
}
