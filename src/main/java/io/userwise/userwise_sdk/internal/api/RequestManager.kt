/*
 * Provides one process-wide Volley queue with no response cache, started when the object is first
 * accessed, so callers need no separate start call.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/** Custom Volley Request manager.  */
internal object RequestManager {
    val requestQueue: RequestQueue = RequestQueue(
        NoCache(),
        BasicNetwork(HurlStack())
    )

    init {
        requestQueue.start()
    }
}
