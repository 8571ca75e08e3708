/*
 * Holds one shared Otto bus, and postOnMainThread queues a post on the main looper.
 */
package com.galnelix.learncyrillic.events

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus

object BusProvider {
    val instance: Bus = Bus()

    /**
     * Post event on main thread
     */
    fun postOnMainThread(event: Any) {
        Handler(Looper.getMainLooper()).post { instance.post(event) }
    }
}
