// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
package io.dcloud.application

import android.app.Application

/** The Application base class of the SDK; it keeps the application for AndroidResources. */
open class DCloudApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: DCloudApplication
    }
}
