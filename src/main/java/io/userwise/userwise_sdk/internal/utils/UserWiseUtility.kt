/*
 * Gathers device, locale, carrier, network and advertising-ID facts from Build fields and Android
 * system services, reading them fresh on every call. Methods that take an Activity use it only as
 * a Context to reach those services. getIDFA instead reads UserWise.context and runs
 * asynchronously, so its caller must await the Deferred it returns.
 */
package io.userwise.userwise_sdk.internal.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException

import io.userwise.userwise_sdk.UserWise

import java.io.IOException
import java.util.TimeZone

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object UserWiseUtility {

    fun getOsVersion(): String{
        return Build.VERSION.RELEASE
    }

    fun getDeviceType(): String{
        return Build.MODEL
    }

    /**
     * The country comes from the registered mobile network, not the device locale, so it can
     * differ from the language getLanguage reports.
     */
    fun getCountry(context: Activity): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkCountryIso
    }

    fun getLanguage(context: Activity): String{

        // From API 24 a configuration holds a locale list whose first entry is the primary one,
        // while older releases expose a single locale.
        return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            context.resources.configuration.locales[0].language
        else
            context.resources.configuration.locale.language
    }

    @SuppressLint("MissingPermission")
    fun getPhoneCarrier(context: Activity): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Without a ready SIM the operator name is not meaningful, so an empty string is returned
        // instead.
        if (telephonyManager.simState != TelephonyManager.SIM_STATE_READY) {
            return ""
        }

        return telephonyManager.networkOperatorName
    }

    fun getTimeZone(): String{
        return TimeZone.getDefault().id
    }


    fun hasNetworkConnection(
        context: Activity
    ): Boolean {
        var result = false
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Up to API 23 only an active mobile or Wi-Fi NetworkInfo counts as connected. Later
        // releases ask whether the active network has the internet capability, and no active
        // network yields false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork?.type == ConnectivityManager.TYPE_MOBILE ||
                activeNetwork?.type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
        } else {
            val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            if (networkCapabilities != null) {
                result = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        return result
    }

    fun getConnectionType(context: Activity): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        val hasMobile: Boolean
        val hasWifi: Boolean
        // From API 23 the transports come from NetworkCapabilities of the active network, and
        // earlier releases fall back to the NetworkInfo type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            hasMobile = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
            hasWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {
            hasMobile = activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
            hasWifi = activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
        }
        // Wi-Fi takes precedence when both transports are reported.
        if (hasWifi) {
            return "WIFI"
        } else if (hasMobile) {
            // The subtype always comes from NetworkInfo. A null NetworkInfo gives a null subtype,
            // which matches none of the sets and ends in 4G.
            val is2GNetwork = activeNetworkInfo?.subtype in
                    setOf(
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GSM
                    )
            val is3GNetwork = activeNetworkInfo?.subtype in
                    setOf(
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_TD_SCDMA
                    )

            // Any cellular subtype not listed as 2G or 3G, unknown ones included, is reported as
            // 4G.
            return when {
                is2GNetwork -> "2G"
                is3GNetwork -> "3G"
                // 19 is the hidden LTE carrier-aggregation network type
                activeNetworkInfo?.subtype in setOf(TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN, 19) -> "4G"
                else -> "4G"
            }
        } else {
            // Neither Wi-Fi nor cellular, for example Ethernet or no active network, yields
            // UNKNOWN.
            return "UNKNOWN"
        }
    }


    /**
     * The version is a fixed literal, so it changes only when this line does.
     */
    fun getSDKVersion(): String {
        return "2.0.3"
    }

    /**
     * Runs on GlobalScope because AdvertisingIdClient must not be called on the main thread. On
     * Kindle the result is empty when ad tracking is limited or the setting is missing. Elsewhere
     * it is null when Play Services reports a failure or UserWise.context is null.
     */
    fun getIDFA(): Deferred<String?> = GlobalScope.async {
        var adId: String? = ""
        if (isKindleFire()) {
            try {
                // getting advertising ID
                val contentResolver = UserWise.context?.contentResolver
                // check if user has opted out of tracking
                val limitAdTracking = Settings.Secure.getInt(
                    contentResolver,
                    "limit_ad_tracking"
                )
                // Any nonzero value means the user opted out of ad tracking, so the ID is
                // withheld.
                if (limitAdTracking != 0) {
                    return@async ""
                }

                adId = Settings.Secure.getString(contentResolver, "advertising_id")
            } catch (e: Settings.SettingNotFoundException) {
            }
        } else {
            // The three Play Services failures are printed and swallowed, which leaves adInfo null
            // and makes the result null. Other exceptions surface when the Deferred is awaited.
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                adInfo = UserWise.context?.let { AdvertisingIdClient.getAdvertisingIdInfo(it) }
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            adId = adInfo?.id
        }
        return@async adId
    }

    /**
     * Only manufacturer Amazon with model Kindle Fire, or a model starting with KF such as KFTT,
     * matches, and the comparisons are case-sensitive.
     */
    fun isKindleFire():Boolean {
        return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL
            .startsWith("KF")))
    }
}
