/*
 * Keeps a single handle to the running mini-program, reopens it after a delay with the pending
 * launch URI as its arguments, and relays events sent by the mini-program to native calls.
 * delayedOpenUnimp closes any running instance, clears the cached mini-program resources when the
 * stored "version" string differs from the built-in one, takes the URI, then posts openUnimp two
 * seconds later on the main-thread handler. openUnimp stores the new handle in mUniMPCache, and
 * the callback installed by createUnimpEventCallBack answers no event until that handle exists.
 * onCreate must run first so mHandler exists, and intent is read when openUnimp runs.
 */
package com.bribebex.iot.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bribebex.iot.BaseSplashView
import com.bribebex.iot.Component.CommonWXApi
import com.bribebex.iot.candyUniMPEventHandle
import com.bribebex.iot.utils.StorageUtils
import io.dcloud.common.util.BaseInfo
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import java.io.File

/**
 * Used both as the id passed to openUnimp and as the name of the resource directory under
 * filesDir/apps.
 */
const val WGT_NAME = "__UNI__BA0E357" //小程序标识

class App : BaseApplication() {
    /**
     * Read inside the delayed openUnimp to get the launch type, so its value at that moment is
     * what counts.
     */
    var intent: Intent? = null
    /**
     * One-shot: delayedOpenUnimp copies it into the arguments and then clears it, so a later open
     * does not pass the same URI again.
     */
    var uri: Uri? = null
    var mHandler: Handler? = null
    /**
     * Needed by the event callback to reply to the mini-program; it is replaced on every
     * successful open.
     */
    var mUniMPCache: IUniMP? = null

    override fun onCreate() {
        super.onCreate()
        // Tasks run on the main thread; before this line mHandler is null and the ?.let posts
        // below are silently skipped.
        mHandler = Handler(Looper.getMainLooper())

    }

    fun delayedOpenUnimp(context: Context) {

        if (mUniMPCache != null && mUniMPCache!!.isRunning) {
            mUniMPCache!!.closeUniMP()
        }

        val text = StorageUtils.getString(this, "version")
        val appVersion = "0.9.22"
        // A missing stored value also differs, so on first run the directory is deleted, then the
        // new version is saved; deletion thus happens once per version change.
        if (appVersion != text) {
            Log.d("TAG", "delayedOpenUnimp: deleteWgtInfoFilesInDirectory")
            deleteWgtInfoFilesInDirectory()
            StorageUtils.saveString(this, "version", appVersion)
        }
        //检测uni小程序是否升级，如果升级过来就删除小程序资源

        val arguments: String? = uri?.toString()
        if (uri != null) {
            uri = null
        }

        // The context is held by this task until it runs 2000 ms later.
        val task = Runnable {
            openUnimp(context, arguments)
        }
        mHandler?.let {
            it.postDelayed(task, 2000)
        }
    }

    private fun openUnimp(activity: Context, arguments: String?) {
        try {
            // The launch type goes into both extraData and arguments under the key "launcher".
            val launcher = BaseInfo.getLaunchType(intent!!)
            val dcUniMPSDK = DCUniMPSDK.getInstance()
            val options = UniMPOpenConfiguration()
            options.extraData.put("launcher", launcher)
            options.arguments.put("launcher", launcher)
            options.splashClass = BaseSplashView::class.java

            // The "arguments" entry is only added when a URI was pending at delayedOpenUnimp time.
            arguments?.let {
                options.extraData.put("arguments", arguments)
                options.arguments.put("arguments", arguments)
            }

            mUniMPCache = dcUniMPSDK.openUniMP(activity, WGT_NAME, options)
            // The opening activity is finished 1 s after the open; a non-Activity context is left
            // alone.
            val task = Runnable {
                if (activity is Activity) {
                    activity.finish()
                }
            }
            mHandler?.let {
                it.postDelayed(task, 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 删除小程序资源目录
     */

    private fun deleteWgtInfoFilesInDirectory() {
        // Resolves to filesDir/apps/WGT_NAME; nothing happens if it does not exist.
        val wgtInfoFile = File(filesDir.path + File.separator + "apps" +  File.separator + WGT_NAME)
        if (wgtInfoFile.exists()) {
            deleteFileOrDirectory(wgtInfoFile)
        }
    }

    //删除小程序文件目录
    private fun deleteFileOrDirectory(file: File): Boolean {
        // Depth-first delete that returns false at the first child that fails, leaving later
        // siblings and all parents in place; a null listFiles is treated as empty, so only the
        // directory delete is tried.
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (childFile in files) {
                    if (!deleteFileOrDirectory(childFile)) {
                        return false
                    }
                }
            }
        }

        return file.delete()
    }

    companion object {

        /**
         * Returns null when sInstance is some other BaseApplication subclass.
         */
        fun me(): App? {
            return BaseApplication.sInstance as? App
        }
    }

    override fun initCommonConfig(mainProcess: Boolean) {

    }

    /**
     * 配置自定义交互方法
     */
    fun createUnimpEventCallBack() {
        DCUniMPSDK.getInstance()
            .setOnUniMPEventCallBack { _, event, eventData, _ ->
                //根据事件名不同执行不同逻辑，uni-app 与原生端约定
                Log.i("cs", "onUniMPEventReceive    event=" + event + "    data=" + eventData)

                // Data that is not a Map is logged and dropped.
                if (eventData !is Map<*, *>) {
                    println("data error!")
                    return@setOnUniMPEventCallBack
                }
                // Each cast throws ClassCastException if the value is present but not a String.
                val callbackId = eventData["callbackId"] as String?
                val description = eventData["description"] as String?
                val imageUrl = eventData["imageUrl"] as String?
                val envVersion = eventData["envVersion"] as String?
                val miniprogramType = eventData["miniprogramType"] as String?
                val path = eventData["path"] as String?
                val title = eventData["title"] as String?
                val userName = eventData["userName"] as String?
                val appId = eventData["appId"] as String?

                val pathStr = path ?: ""
                val userNameStr = userName ?: ""
                val appIdStr = appId ?: ""
                val miniprogramTypeStr = miniprogramType ?: ""

                // Without an open mini-program or a callbackId there is nothing to reply to, so
                // the event is dropped.
                if (mUniMPCache == null || callbackId == null) {
                    println("data error!")
                    return@setOnUniMPEventCallBack
                }


                // Event names not listed here fall through with no action.
                when (event) {
                    "navigateToWxMP" -> //跳转微信小程序
                        CommonWXApi.getInstance().visitWechatMini(this@App, mUniMPCache, callbackId, appIdStr, pathStr, envVersion) { result, msg ->
                            Log.i("onUniMPEventReceive", "navigateToWxMP - " + result + ":" + msg)
                        }

                    "shareWxMP" -> { //分享微信小程序

                        // The code is always 0.
                        CommonWXApi.getInstance().shareWechatMini(this@App, userNameStr, pathStr, miniprogramTypeStr, title, description, imageUrl, null) { result, msg ->
                            candyUniMPEventHandle(this@App, mUniMPCache, callbackId, result, 0, msg, null)
                        }
                    }
                    "loginWithGoogle" ->
                    {

                    }
                }
            }
    }
}
