/*
 * Follows first and returning starts through WelcomeActivity: the consent dialog's text and
 * buttons, the agreement link's web page, refusal and agreement, and what DCUniMPSDK receives once
 * the mini-program opens. Each test gets a new App, while the SDK singleton keeps values from
 * earlier tests.
 */
package com.bribebex.iot

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageButton
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.bribebex.iot.base.BaseApplication
import com.bribebex.iot.base.WGT_NAME
import com.bribebex.iot.utils.StorageUtils
import com.bribebex.iot.webview.WebViewActivity
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val sdk = DCUniMPSDK.getInstance()

    @Test
    fun appStartInitialisesSdkOnlyWithConsent() {
        assertSame(app, BaseApplication.sInstance)
        // The check is NotSame rather than null because initContext can still hold an earlier
        // test's App. Only after consent is stored and App starts again must it be this App, with
        // the capsule off.
        assertNotSame(app, sdk.initContext)
        startWithConsent()
        assertSame(app, sdk.initContext)
        assertEquals(false, sdk.config!!.values["capsule"])
    }

    @Test
    fun firstLaunchShowsConsentThatCannotBeDismissed() {
        launch()
        val dialog = consentDialog()
        assertEquals(app.getString(R.string.protocol_dialog_title), dialog.tvDialogTitle.text.toString())
        val text = dialog.tvAlertDialogContent.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
            .map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
        assertEquals(listOf("《用户协议》", "《隐私政策》"), links)
        assertEquals("不同意", dialog.tvDialogBtnLeft.text.toString())
        assertEquals("同意", dialog.tvDialogBtnRight.text.toString())
        // dismiss must leave the dialog showing, so it cannot be closed without a choice.
        dialog.dismiss()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun agreementLinkOpensWebPageWithTitleAndBack() {
        launch()
        val content = consentDialog().tvAlertDialogContent
        val text = content.text as Spanned
        // The first span is the user agreement; the intent it starts is built into a real activity
        // so the loaded URL and title can be checked.
        text.getSpans(0, text.length, ClickableSpan::class.java)[0].onClick(content)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        assertEquals(app.getString(R.string.user_agreement_link), shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "用户协议")
        assertEquals("用户协议", page.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        val toolbar = page.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun refusingClosesWelcomeAndStoresNothing() {
        val welcome = launch().get()
        consentDialog().tvDialogBtnLeft.performClick()
        assertTrue(welcome.isFinishing)
        // getInt reads 0 for a missing key, so 0 here means nothing was saved.
        assertEquals(0, StorageUtils.getInt(app, "agree"))
    }

    @Test
    fun agreeingStoresConsentAndOpensMiniProgram() {
        val welcome = launch().get()
        val dialog = consentDialog()
        dialog.tvDialogBtnRight.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(1, StorageUtils.getInt(app, "agree"))
        assertSame(app, sdk.initContext)
        // The open comes after a delay, so three seconds pass before the mini-program is checked,
        // and WelcomeActivity finishes only after one more second.
        idle(3)
        assertSame(welcome, opened.context)
        assertEquals(WGT_NAME, opened.appid)
        assertEquals("default", opened.configuration.extraData.getString("launcher"))
        assertEquals(BaseSplashView::class.java, opened.configuration.splashClass)
        assertFalse(welcome.isFinishing)
        idle(1)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun returningLaunchOpensMiniProgramWithoutDialog() {
        val welcome = openMiniProgram()
        // No dialog was shown at all, so getLatestDialog gives null.
        assertNull(ShadowDialog.getLatestDialog())
        assertSame(welcome, opened.context)
    }
}
