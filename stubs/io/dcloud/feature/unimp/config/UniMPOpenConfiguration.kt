// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
package io.dcloud.feature.unimp.config

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView
import org.json.JSONObject

class UniMPOpenConfiguration {
    val extraData = JSONObject()
    val arguments = JSONObject()
    var splashClass: Class<out IDCUniMPAppSplashView>? = null
}
