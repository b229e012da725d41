// Stand-in for Firebase Cloud Messaging's service (Google's push service, not served here): an Android
// Service whose onNewToken a subclass overrides; nothing calls it but the app or a test.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}
}
