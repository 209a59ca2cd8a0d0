/*
 * Builds the mini-program splash view by inflating the welcome layout into a new FrameLayout,
 * keeps that container, and removes it from the host root on close.
 */
package com.bribebex.iot

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bribebex.iot.base.BaseApplication
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView

class BaseSplashView : IDCUniMPAppSplashView {
    var splashView: FrameLayout? = null

    override fun getSplashView(context: Context?, appid: String?, appName: String?, icon: String?): View {
        if (context != null) {
            splashView = FrameLayout(context)
            // With a root given, inflate returns that root, so onCloseSplash later removes this
            // same container.
            return View.inflate(context, R.layout.activity_welcome, splashView)
        }
        return View(BaseApplication.sInstance)
    }

    override fun onCloseSplash(rootView: ViewGroup?) {
        if (rootView != null) {
            rootView.removeView(splashView)
        }
    }
}
