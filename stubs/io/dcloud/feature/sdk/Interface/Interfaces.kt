// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
package io.dcloud.feature.sdk.Interface

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface IUniMP {
    val isRunning: Boolean
    fun closeUniMP(): Boolean
    fun sendUniMPEvent(event: String, data: Any?): Boolean
}

interface IDCUniMPAppSplashView {
    fun getSplashView(context: Context?, appid: String?, appName: String?, icon: String?): View
    fun onCloseSplash(rootView: ViewGroup?)
}

interface IDCUniMPPreInitCallback {
    fun onInitFinished(isSuccess: Boolean)
}

/** An event from the mini-program: its appid, the event name, its data and a reply callback. */
fun interface IOnUniMPEventCallBack {
    fun onUniMPEventReceive(appid: String?, event: String?, data: Any?, callback: Any?)
}
