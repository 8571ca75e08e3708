/*
 * Blends two colours by converting both to HSV and mixing hue, saturation and value linearly by
 * the given proportion.
 */
package com.galnelix.learncyrillic.utils

import android.graphics.Color

object ColourUtils {

    fun interpolateColor(startColor: Int, endColor: Int, proportion: Float): Int {
        val hsvStartColor = FloatArray(3)
        val hsvEndColor = FloatArray(3)

        Color.colorToHSV(startColor, hsvStartColor)
        Color.colorToHSV(endColor, hsvEndColor)

        // Hue is mixed without wrapping, so hues 0 and 240 at proportion 0.5 give 120, not 300.
        for (i in 0..2) {
            hsvEndColor[i] = interpolate(hsvStartColor[i], hsvEndColor[i], proportion)
        }
        return Color.HSVToColor(hsvEndColor)
    }

    private fun interpolate(a: Float, b: Float, proportion: Float): Float {
        return a + (b - a) * proportion
    }
}
