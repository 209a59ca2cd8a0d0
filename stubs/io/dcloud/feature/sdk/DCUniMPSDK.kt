// Stand-in for the uni mini-program SDK (io.dcloud), which no registry serves: only the members that
// the app calls.
// It runs no mini-program: it keeps what the app hands it so that a test can read it, and a test calls
// the kept event callback as the mini-program would.
package io.dcloud.feature.sdk

import android.content.Context
import io.dcloud.feature.sdk.Interface.IDCUniMPPreInitCallback
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import java.util.concurrent.CopyOnWriteArrayList

class DCUniMPSDK private constructor() {
    /** The application and the configuration of the last initialize call. */
    var initContext: Context? = null
    var config: DCSDKInitConfig? = null
    var eventCallBack: IOnUniMPEventCallBack? = null
    var lastOpened: OpenedUniMP? = null

    fun initialize(context: Context, config: DCSDKInitConfig, callback: IDCUniMPPreInitCallback?) {
        initContext = context
        this.config = config
        callback?.onInitFinished(true)
    }

    fun setOnUniMPEventCallBack(callBack: IOnUniMPEventCallBack?) {
        eventCallBack = callBack
    }

    fun openUniMP(context: Context, appid: String, configuration: UniMPOpenConfiguration): IUniMP {
        checkNotNull(config) { "DCUniMPSDK is not initialized" }
        return OpenedUniMP(context, appid, configuration).also { lastOpened = it }
    }

    companion object {
        private val instance = DCUniMPSDK()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** A mini-program that is open until closeUniMP; it keeps every event sent to it. */
class OpenedUniMP(val context: Context, val appid: String, val configuration: UniMPOpenConfiguration) : IUniMP {
    override var isRunning = true
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    override fun closeUniMP(): Boolean {
        isRunning = false
        return true
    }

    override fun sendUniMPEvent(event: String, data: Any?): Boolean {
        events.add(event to data)
        return isRunning
    }
}
