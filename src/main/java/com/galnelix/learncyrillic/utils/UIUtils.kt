/*
 * Converts density-independent units to pixels using the screen density.
 */
package com.galnelix.learncyrillic.utils

import android.content.Context

object UIUtils {

    fun convertDPtoPixel(context: Context?, dp: Int): Float {
        // With no context, the density is taken as 1.
        if (context == null) return dp.toFloat()
        val scale = context.resources.displayMetrics.density
        // The added 0.5 rounds to nearest when truncated later; 10dp at density 1.5 gives 15.5.
        return dp * scale + 0.5f
    }
}
