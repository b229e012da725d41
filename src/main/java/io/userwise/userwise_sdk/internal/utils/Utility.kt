/*
 * A color counts as light when its relative luminance is at least 0.7, and dark otherwise.
 */
package io.userwise.userwise_sdk.internal.utils

import androidx.core.graphics.ColorUtils

fun isColorLight(color: Int): Boolean {
    return ColorUtils.calculateLuminance(color).let { luminance ->
        luminance >= 0.7
    }
}

fun isColorDark(color: Int): Boolean {
    return isColorLight(color).not()
}
