/*
 * Holds a JSON array and a Volley error; any non-null error marks it failed.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.VolleyError

import org.json.JSONArray

internal class JSONArrayResponse(
    val data: JSONArray?,
    private val error: VolleyError?,
) {

    val isError: Boolean
        get() = this.error != null
}
