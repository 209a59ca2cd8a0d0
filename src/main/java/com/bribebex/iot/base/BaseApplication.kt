/*
 * Base Application that installs MultiDex, publishes itself as sInstance, and asks the subclass
 * for initCommonConfig in every process. Only in the process whose name equals the package name
 * does it register AppStateManager and initialise the mini-program SDK, and the latter only when
 * the stored "agree" int is 1.
 */
package com.bribebex.iot.base

import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.bribebex.iot.utils.StorageUtils
import com.bribebex.iot.utils.getAppProcessName
import io.dcloud.application.DCloudApplication
import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IDCUniMPPreInitCallback

abstract class BaseApplication : DCloudApplication() {

    override fun attachBaseContext(base: Context) {
        MultiDex.install(base)
        super.attachBaseContext(base)
        //由于 attachBaseContext() 方法执行在 ContentProvider 和 onCreate() 方法前面, 所以需要将一些能提早完成的工作提到此方法中执行
        AppStateManager.needRestartFromLaunch = true
        Log.d("BaseApplication", "application attachBaseContext")
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first: isMainProcess, AppStateManager and the App.me() lookup all read
        // sInstance.
        sInstance = this
        val mainProcess = isMainProcess()
        initCommonConfig(mainProcess = mainProcess)
        Log.d("BaseApplication", "mainProcess :$mainProcess")
        if (mainProcess) {
            AppStateManager.onAppCreate()
            val agree = StorageUtils.getInt(this, "agree")
            // Any other stored value skips SDK setup here; initUnimpSDK is public so it can be run
            // later once the flag changes.
            if (agree ==1) {
                initUnimpSDK()
            }

        }
        Log.d("BaseApplication", "application onCreate")
    }

    fun initUnimpSDK() {
        // Hides the capsule, disables background running and allows reopening from recents.
        val configuration = DCSDKInitConfig.Builder()
            .setCapsule(false)
            .setMenuDefFontSize("16px")
            .setMenuDefFontColor("#ff00ff")
            .setMenuDefFontWeight("normal")
            .setEnableBackground(false)
            .setUniMPFromRecents(true)
            .build()

        // The init result is only logged; callers get no notice of failure.
        DCUniMPSDK.getInstance().initialize(this, configuration,
            object : IDCUniMPPreInitCallback {
                override fun onInitFinished(isSuccess: Boolean) {
                    Log.d("unimpaa", "onInitFinished----$isSuccess")
                }
            })
    }

    abstract fun initCommonConfig(mainProcess: Boolean)

    override fun onTerminate() {
        super.onTerminate()
        Log.d("BaseApplication", "application onTerminate")
        AppStateManager.onTerminate()
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        super.onLowMemory()
        Log.d("BaseApplication", "application onLowMemory")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d("BaseApplication", "application onTrimMemory $level")
    }

    /**
     * Processes other than the one named after the package give false.
     */
    private fun isMainProcess() = packageName == getAppProcessName(sInstance)

    companion object {
        lateinit var sInstance: BaseApplication
    }
}
