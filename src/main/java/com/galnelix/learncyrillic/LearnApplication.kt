/*
 * Keeps a static reference to the running Application, set in onCreate, so code without its own
 * Context can reach the application context.
 */
package com.galnelix.learncyrillic

import android.app.Application
import android.content.Context

class LearnApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        var application: Application? = null
            private set

        /**
         * Throws if it is read before onCreate has set the application.
         */
        val context: Context
            get() = application!!.applicationContext
    }
}
