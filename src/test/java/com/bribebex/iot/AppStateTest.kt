/*
 * Checks AppStateManager against a real activity lifecycle and system broadcasts. One
 * WelcomeActivity is launched and stopped, and then screen and close-dialog broadcasts are sent.
 * Each step idles the main looper before asserting, because the shadowed lifecycle and broadcast
 * delivery run their work there.
 */
package com.bribebex.iot

import android.content.Intent
import com.bribebex.iot.base.AppStateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AppStateTest {

    @Test
    fun tracksForegroundResumedActivityScreenAndSystemDialogs() {
        // AppStateManager outlives each test's App: earlier tests leave activities started.
        val callbacks = ReflectionHelpers.callInstanceMethod<Any>(AppStateManager, "getLifecycleCallbacks")
        // Zeroing the started-activity count and the foreground value makes this launch the first
        // start, so foreground and background follow this activity alone; otherwise starts left by
        // earlier tests would keep the app in the foreground after stop.
        ReflectionHelpers.callInstanceMethod<AtomicInteger>(callbacks, "getCount").set(0)
        AppStateManager.foregroundState.value = 0

        val controller = launch()
        ShadowLooper.idleMainLooper()
        assertTrue(AppStateManager.isAppForeground())
        assertSame(controller.get(), AppStateManager.getCurrentActiveActivity())
        controller.pause().stop()
        ShadowLooper.idleMainLooper()
        assertNull(AppStateManager.getCurrentActiveActivity())
        assertTrue(AppStateManager.isAppBackground())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        assertEquals(false, AppStateManager.screenOn.value)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Both broadcasts are queued and delivered by the single idle below, and the reason extra
        // is what closeSystemDialog is expected to hold.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        ShadowLooper.idleMainLooper()
        assertEquals(true, AppStateManager.screenOn.value)
        assertEquals("homekey", AppStateManager.closeSystemDialog.value)
    }
}
