// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
package io.dcloud.common.adapter.util

import android.content.pm.PackageManager
import io.dcloud.application.DCloudApplication

object AndroidResources {
    /** A meta-data value of the app's manifest, or null. */
    @JvmStatic
    fun getMetaValue(key: String): String? {
        val app = DCloudApplication.instance
        return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    }
}
