// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
package io.dcloud.common.util

import android.content.Intent

object BaseInfo {
    /** "scheme" when a link with data started the app, "default" for a plain launch. */
    @JvmStatic
    fun getLaunchType(intent: Intent): String = if (intent.data != null) "scheme" else "default"
}
