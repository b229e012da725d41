/*
 * Holds process-wide optional overrides for the survey splash screen's primary color, background
 * color and logo. The no-argument getters return the raw override or null, while the Context
 * overloads fall back to bundled resources when nothing was set, so setting null restores the
 * default.
 */
package io.userwise.userwise_sdk.surveys.internal.views

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import io.userwise.userwise_sdk.R

object SurveySplashScreenStyles {
    private val defaultPrimaryColorId = R.color.userWisePrimaryColor
    private val defaultBackgroundColorId = R.color.userWiseSplashScreenBackgroundColor
    private val defaultLogoId = R.drawable.userwise_logo

    /**
     * Overrides hold resolved color ints, not resource IDs like the defaults above.
     */
    private var primaryColor: Int? = null
    private var splashScreenBackgroundColor: Int? = null
    private var logo: Drawable? = null

    fun getPrimaryColor() = primaryColor
    fun setPrimaryColor(primaryColor: Int?) {
        SurveySplashScreenStyles.primaryColor = primaryColor
    }

    fun getSplashScreenBackgroundColor() = splashScreenBackgroundColor
    fun setSplashScreenBackgroundColor(splashScreenBackgroundColor: Int?) {
        SurveySplashScreenStyles.splashScreenBackgroundColor = splashScreenBackgroundColor
    }

    fun getLogo() = logo
    fun setLogo(logo: Drawable?) {
        SurveySplashScreenStyles.logo = logo
    }

    fun getPrimaryColor(context: Context) =
        primaryColor ?: ContextCompat.getColor(context, defaultPrimaryColorId)

    fun getSplashScreenBackgroundColor(context: Context) =
        splashScreenBackgroundColor ?: ContextCompat.getColor(context, defaultBackgroundColorId)

    /**
     * If the default drawable cannot be loaded, getDrawable returns null and this cast throws.
     */
    fun getLogo(context: Context) = logo ?: ContextCompat.getDrawable(context, defaultLogoId) as Drawable
}
