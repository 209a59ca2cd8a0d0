/*
 * Shared helpers for the Robolectric tests. They launch WelcomeActivity, store consent and run
 * App.onCreate again, advance the main looper's clock, and read the latest dialog and the
 * mini-program that DCUniMPSDK last opened. openMiniProgram chains them in the order that a
 * returning user's start needs.
 */
package com.bribebex.iot

import android.content.Intent
import com.bribebex.iot.base.App
import com.bribebex.iot.ui.dialog.UserProtocolDialog
import com.bribebex.iot.utils.StorageUtils
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.OpenedUniMP
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The App that Robolectric created from the manifest. */
val app: App get() = RuntimeEnvironment.getApplication() as App

/** Launches WelcomeActivity as the launcher (or a link) would. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
    Robolectric.buildActivity(WelcomeActivity::class.java, intent.setClass(app, WelcomeActivity::class.java)).setup()

/** A returning start: consent is stored and the app starts again with it. */
fun startWithConsent() {
    StorageUtils.saveInt(app, "agree", 1)
    // Robolectric ran onCreate before the test, without consent; running it again after saving
    // agree lets App start as it would with consent already stored.
    app.onCreate()
}

/** The consent dialog on screen. */
fun consentDialog() = ShadowDialog.getLatestDialog() as UserProtocolDialog

/**
 * Runs the main-looper tasks that fall due within the given seconds, so posted delays fire.
 */
fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** The mini-program that the app opened last. */
val opened: OpenedUniMP get() = DCUniMPSDK.getInstance().lastOpened!!

/** A returning start that has opened the mini-program. */
fun openMiniProgram(intent: Intent = Intent(Intent.ACTION_MAIN)): WelcomeActivity {
    startWithConsent()
    val welcome = launch(intent).get()
    idle(2)
    return welcome
}
