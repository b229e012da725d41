/*
 * Fetches raw response bytes with Volley and hands them to a listener. On a 301, 302 or 303 error
 * it follows the redirect by queuing a fresh request for the Location header on the shared
 * RequestManager queue. Other errors, and redirects with no usable Location, go straight to the
 * error listener.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

open class InputStreamVolleyRequest internal constructor(
    method: Int,
    url: String,
    private val mListener: Response.Listener<ByteArray>,
    private val mErrorListener: Response.ErrorListener,
) : Request<ByteArray>(method, url, mErrorListener) {

    /** The response headers of this request.  */
    var responseHeaders: MutableMap<String, String>? = null

    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    override fun deliverError(error: VolleyError) {

        val httpStatus = when {
            error.networkResponse != null -> error.networkResponse.statusCode
            else -> null
        }

        // A missing status (no network response) or any non-redirect status is reported as an
        // error.
        if (httpStatus == null || httpStatus != 301 && httpStatus != 302 && httpStatus != 303) {
            mErrorListener.onErrorResponse(error)
        } else {
            // Follow the redirect by re-issuing the request to the new location
            val location = error.networkResponse.headers?.get("Location")
            if (location != null && location.isNotEmpty()) {
                // The new request keeps the same method and both listeners, so the caller's
                // callbacks receive the redirected result.
                val request = InputStreamVolleyRequest(method, location, mListener, mErrorListener)
                RequestManager.requestQueue.add(request)
            } else {
                mErrorListener.onErrorResponse(error)
            }
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // The headers are stored while the response is parsed, before the bytes reach the
        // listener.
        responseHeaders = response.headers
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }
}
