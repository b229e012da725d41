/*
 * Runs a named worker once on the IO dispatcher after a delay, and ignores further requests under
 * that name while one is still waiting or running. The queued map is guarded by this object's
 * monitor, both when scheduling and when clearing.
 */
package io.userwise.userwise_sdk.internal.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ConcurrencyHelper {
    // we should avoid registering multiple requests that are queued
    var queued: HashMap<String, Boolean> = hashMapOf()

    @Synchronized
    internal fun runOnceAfter(name: String, delayMs: Long, worker: () -> Unit) {
        if (queued.containsKey(name)) {
            if (queued[name] == true) {
                // already queued; prevent double
                return
            }
        }
        queued[name] = true
        GlobalScope.launch(Dispatchers.IO) {
            try {
                delay(delayMs)
                worker()
            } catch (exc: Exception) {
                Logger.log("Received an unexpected exception whithin ConcurrencyHelper#runOnceAfter. " +
                        "Exception: ${exc.message}", sensitive = true)
            } finally {
                // Clearing the flag in finally, under the same lock, lets a later call with this
                // name schedule again even after the worker threw.
                synchronized(this@ConcurrencyHelper) { queued[name] = false }
            }
        }
    }
}
