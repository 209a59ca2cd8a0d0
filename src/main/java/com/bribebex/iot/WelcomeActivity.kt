/*
 * Runs the launch screen that gates entry on a stored user-agreement flag and then hands off to
 * the uni mini-program SDK. onCreate sets full-screen system bars and records the launch intent,
 * plus any VIEW deep-link uri, on the App instance; onNewIntent records later intents the same
 * way. On each resume, unless isFirstShow is set, it either continues straight on or shows the
 * protocol dialog. The dialog's accept button saves the flag, starts the SDK and navigates after
 * one second, using a main-looper handler that is cleared on destroy.
 */
package com.bribebex.iot

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.view.WindowCompat
import com.bribebex.iot.base.App
import com.bribebex.iot.base.BaseViewModelActivity
import com.bribebex.iot.ui.dialog.UserProtocolDialog
import com.bribebex.iot.utils.AppManager
import com.bribebex.iot.utils.StorageUtils
import com.bribebex.iot.webview.WebViewActivity

/**
 * 展示界面
 */
class WelcomeActivity : BaseViewModelActivity<WelcomeViewModel>() {
    var mHandler: Handler? = null

    private val bgImageView: ImageView by lazy { findViewById(R.id.toolbar) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the main looper so the delayed navigation posted from the dialog runs on the UI
        // thread.
        mHandler = Handler(Looper.getMainLooper())
        AppManager.addActivity(this@WelcomeActivity)

        // API 30+ lays content under the bars and hides them; older versions keep the bars but
        // make them transparent and lay the content out behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                // 设置系统 UI 的行为，让状态栏和导航栏在需要时可以通过用户手势显示
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // SDK 30 以下版本的处理
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            val flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility = flags
        }

        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // Every intent overwrites the stored one, but the uri is replaced only for a VIEW intent
        // with data, so otherwise an earlier deep link stays.
        App.me()?.intent = intent
        if (Intent.ACTION_VIEW == intent.action && intent.data != null){
            App.me()?.uri = intent.data
        }
    }

    override fun initViews() {
        initStatusBar()
    }

    override fun onResume() {
        // Runs on every resume unless isFirstShow is true: once "agree" is 1 it goes straight
        // on, otherwise the dialog is shown again.
        if(!isFirstShow){
            if (StorageUtils.getInt(this@WelcomeActivity, "agree")==1){ // 同意了直接跳
                toNextActivity()
            }else{
                showProtocolDialog()
            }
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onNewIntent(intent: Intent)  {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     *  用户协议与隐私政策
     */
    private fun showProtocolDialog(){
        val message: String = getString(R.string.protocol_dialog_message)
        // setEnableDismiss(false) keeps the user from closing the dialog without choosing;
        // declining finishes the activity.
        UserProtocolDialog.Builder()
            .setTitleText(getString(R.string.protocol_dialog_title))
            .setMsgText(message)
            .setEnableDismiss(false)
            .addClickSpan(getString(R.string.user_agreement)) {
                val url = getString(R.string.user_agreement_link)
                WebViewActivity.start(this,url)
            }
            .addClickSpan(getString(R.string.privacy_policy)) {
                val url = getString(R.string.privacy_policy_link)
                WebViewActivity.start(this,url)
            }
            .addLeftClickListener { finish() }
            .addRightClickListener {
                // The flag is saved before navigation, so later resumes skip the dialog.
                StorageUtils.saveInt(this@WelcomeActivity, "agree",1)
                App.me()?.initUnimpSDK()
                // Navigation waits 1000 ms after initUnimpSDK; onDestroy cancels it if the
                // activity goes away first.
                mHandler?.postDelayed({
                    toNextActivity()
                }, 1000L)
            }.create(this).show()
    }

    private fun toNextActivity() {
        // The event callback is registered before the mini-program is opened, and transition
        // animations are turned off.
        App.me()?.createUnimpEventCallBack()
        App.me()?.delayedOpenUnimp(this)
        this.overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending delayed navigation so it cannot run against a destroyed activity.
        mHandler?.removeCallbacksAndMessages(null)
        AppManager.removeActivity(this@WelcomeActivity)
    }

    //取消状态栏透明
    private fun initStatusBar() {
        // On API 28+ content may extend into the display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Clearing translucency and setting FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the
        // transparent statusBarColor take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.statusBarColor = android.graphics.Color.TRANSPARENT

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun getViewModelClass(): Class<WelcomeViewModel> {
        return WelcomeViewModel::class.java
    }
}
