// Stand-in for Firebase Cloud Messaging's client (Google's push service, not served here): only the members
// the SDK calls. The token is a random one made once per install (this process) instead of one from FCM.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Already complete and never fails, unlike FCM.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val installToken: String by lazy { UUID.randomUUID().toString() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
