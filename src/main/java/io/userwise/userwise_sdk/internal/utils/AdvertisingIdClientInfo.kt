package io.userwise.userwise_sdk.internal.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

import com.google.android.gms.common.GooglePlayServicesNotAvailableException

import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reads the advertising id from Google Play services' advertising-id service over its binder.
 * It waits for the service connection, so it must not run on the main thread.
 */
internal object AdvertisingIdClientInfo {
    class AdInfo(val id: String?)

    @Throws(GooglePlayServicesNotAvailableException::class, IOException::class)
    fun getAdvertisingIdInfo(context: Context): AdInfo {
        try {
            context.packageManager.getPackageInfo("com.android.vending", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw GooglePlayServicesNotAvailableException(1)
        }

        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                service?.let { binders.offer(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw IOException("The advertising id service could not be bound.")
        }

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            val binder = binders.poll(10, TimeUnit.SECONDS) ?: throw IOException("The advertising id service did not connect.")
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
            binder.transact(1, data, reply, 0)
            reply.readException()
            return AdInfo(reply.readString())
        } catch (e: RemoteException) {
            throw IOException(e)
        } finally {
            data.recycle()
            reply.recycle()
            context.unbindService(connection)
        }
    }
}
