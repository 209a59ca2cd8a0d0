/*
 * Publishes app-wide state as LiveData: foreground or background from a count of started
 * activities, screen on/off and system-dialog close reasons from one broadcast receiver, and a
 * weak reference to the resumed activity. onAppCreate registers the lifecycle callbacks and the
 * receiver on BaseApplication.sInstance, so it must run after that is set, and onTerminate
 * unregisters both. foregroundState holds 1 for foreground, -1 for background and 0 when unknown
 * or after the last activity is destroyed.
 */
package com.bribebex.iot.base

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

object AppStateManager {
    /**
     * App是否在前台
     */
    val foregroundState = MutableLiveData(0)

    /**
     * 屏幕是否亮屏
     */
    val screenOn = MutableLiveData(true)


    /**
     * 应用进程启动时置为true
     */
    var needRestartFromLaunch = false

    private const val STATE_FOREGROUND = 1
    private const val STATE_BACKGROUND = -1

    /**
     * Last EXTRA_PLUGGED value seen; the receiver passes 0 when the extra is absent.
     */
    private var batteryStatus: Int = 1

    /**
     * Set on resume and cleared on pause, so it is null between those events.
     */
    var topActivityRef: WeakReference<Activity>? = null

    /**
     * close dialog event
     */
    val closeSystemDialog = MutableLiveData("")


    fun onAppCreate() {
        BaseApplication.sInstance.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        BaseApplication.sInstance.registerReceiver(systemReceiver, intentFilter)
    }

    private val systemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // setValue is used directly because a receiver registered without a handler runs
                // on the main thread.
                Intent.ACTION_SCREEN_OFF -> screenOn.value = false
                Intent.ACTION_SCREEN_ON -> screenOn.value = true
                Intent.ACTION_BATTERY_CHANGED -> onBatteryCharge(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> closeSystemDialog.value = intent.getStringExtra("reason") ?: ""
            }
        }
    }

    private val lifecycleCallbacks by lazy {
        object : Application.ActivityLifecycleCallbacks {
            /**
             * Number of activities started but not yet stopped; during a switch the next activity
             * starts before the previous one stops, so the count stays above zero.
             */
            val count = AtomicInteger(0)

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activity.intent?.run {
                    try {
                        Log.d("AppStateManager", toUri(Intent.URI_INTENT_SCHEME))
                    } catch (e: Exception) {
                        Log.d("AppStateManager", "to create show intent error: $e")
                    }
                }
            }

            override fun onActivityStarted(activity: Activity) {
                Log.d("AppStateManager", "${activity.localClassName} started")

                // Only the 0 to 1 step posts foreground, e.g. counts 0→1 post it, 1→2 do not.
                if (count.getAndIncrement() == 0) {
                    foregroundState.postValue(STATE_FOREGROUND)
                    Log.d("AppStateManager", "app in foreground")
                }
            }

            override fun onActivityResumed(activity: Activity) {
                Log.d("AppStateManager", "${activity.localClassName} resumed")
                topActivityRef = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                Log.d("AppStateManager", "${activity.localClassName} paused")
                topActivityRef = null
            }

            override fun onActivityStopped(activity: Activity) {
                Log.d("AppStateManager", "${activity.localClassName} stopped")
                // Only the step back to 0 posts background.
                if (count.decrementAndGet() == 0) {
                    foregroundState.postValue(STATE_BACKGROUND)
                    Log.d("AppStateManager", "app in background")
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.d("AppStateManager", "${activity.localClassName} onSaveInstanceState")
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.d("AppStateManager", "${activity.localClassName} destroyed")

                // With no started activities left, a destroy clamps any negative count to 0 and
                // resets the state to unknown.
                if (count.get() <= 0) {
                    count.set(0)
                    foregroundState.value = 0
                }

            }
        }
    }

    /**
     * The default applies only when called without an argument; the value is stored only when it
     * changes.
     */
    private fun onBatteryCharge(status: Int = BatteryManager.BATTERY_PLUGGED_AC) {
        if (batteryStatus != status) {
            batteryStatus = status
        }
    }

    fun isAppForeground() = foregroundState.value == STATE_FOREGROUND
    fun isAppBackground() = foregroundState.value == STATE_BACKGROUND

    fun onTerminate() {
        BaseApplication.sInstance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        BaseApplication.sInstance.unregisterReceiver(systemReceiver)
    }

    /**
     * Returns null when no activity is resumed or the activity has been collected.
     */
    @JvmStatic
    fun getCurrentActiveActivity(): Activity? {
        return topActivityRef?.get()
    }
}
