/*
 * Drives the app's mini-program bridge end to end. openMiniProgram starts the app with consent,
 * events go in through the callback the app registered with DCUniMPSDK, and replies are read from
 * the opened mini-program's event list. The WeChat side is played by a signed com.tencent.mm
 * package, WeChatLaunchProvider under WeChat's provider authority, and responses fed back through
 * WXEntryActivity. Replies to WeChat responses come from a background thread, so nextAnswer polls
 * for them.
 */
package com.bribebex.iot

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.alibaba.fastjson.JSONObject
import com.bribebex.iot.Component.CommonWXApi
import com.bribebex.iot.base.WGT_NAME
import com.bribebex.iot.utils.StorageUtils
import com.bribebex.iot.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import io.dcloud.feature.sdk.DCUniMPSDK
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** WeChat's provider, which takes mini-program launch requests; it keeps each request's values. */
class WeChatLaunchProvider : ContentProvider() {
    val requests = mutableListOf<List<String>>()
    override fun onCreate() = true
    /**
     * Records the selection arguments of every query and answers with a null cursor.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        null.also { requests.add(args!!.toList()) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MiniProgramTest {

    /** Stands in for a recent WeChat app: its package, signed with the certificate that the SDK checks. */
    private fun installWeChat() {
        // Reading WX_APP_SIGNATURE from the SDK's own class keeps the installed package's
        // signature equal to the one the SDK compares, whatever that value is.
        val signature = ReflectionHelpers.getStaticField<String>(
            Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x26080000) }
            }
        })
    }

    /**
     * Calls the registered callback as the mini-program would, with WGT_NAME as appid and no reply
     * callback; the !! fails the test if the app registered none.
     */
    private fun event(name: String, data: Any?) =
        DCUniMPSDK.getInstance().eventCallBack!!.onUniMPEventReceive(WGT_NAME, name, data, null)

    /** WeChat's answer, delivered to the app's WXEntryActivity as WeChat delivers it. */
    private fun answer(resp: BaseResp) {
        // send starts an intent aimed at this app carrying the response bundle. The test takes
        // that intent back, adds the token extra, and creates WXEntryActivity with it, so its
        // onCreate hands the response to CommonWXApi.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://resp"
            bundle = Bundle().also { resp.toBundle(it) }
        })
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
    }

    /** The next answer that the mini-program received, waiting for one sent from a background thread. */
    private fun nextAnswer(): Pair<String, Any?> {
        // Makes up to 100 tries 50 ms apart, about five seconds in all, and removes the first
        // event, so each call consumes one reply in order of arrival.
        repeat(100) { if (opened.events.isNotEmpty()) return opened.events.removeAt(0) else Thread.sleep(50) }
        throw AssertionError("no answer")
    }

    /**
     * Here error_code is the number 0, while ok replies carry the string "0"; the JSONObject
     * equality tells the two apart.
     */
    private fun error(callbackId: String, message: String) =
        callbackId to JSONObject.parseObject("""{"status":"error","error_code":0,"error_msg":"$message"}""")

    @Test
    fun versionChangeDeletesOldResourcesOnce() {
        // The first open must delete these old files and store the version string. A second
        // delayedOpenUnimp, with that version already stored, must leave the recreated folder
        // alone.
        val dir = File(app.filesDir, "apps/$WGT_NAME").apply { mkdirs() }
        File(dir, "app.js").writeText("old")
        openMiniProgram()
        assertFalse(dir.exists())
        assertEquals("0.9.22", StorageUtils.getString(app, "version"))
        dir.mkdirs()
        app.delayedOpenUnimp(app)
        assertTrue(dir.exists())
    }

    @Test
    fun deepLinkAtLaunchReachesMiniProgram() {
        // With a data link at launch, the link is expected in arguments, with launcher "scheme"
        // because the intent has data.
        openMiniProgram(Intent(Intent.ACTION_VIEW, Uri.parse("bribebexiot://device?id=7")))
        assertEquals("bribebexiot://device?id=7", opened.configuration.arguments.getString("arguments"))
        assertEquals("scheme", opened.configuration.arguments.getString("launcher"))
    }

    @Test
    fun deepLinkAsNewIntentReachesMiniProgram() {
        // The link arrives by onNewIntent while the consent dialog is still open, and reaches
        // extraData only after agreeing and three seconds of idle.
        launch().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bribebexiot://scene/2")))
        consentDialog().tvDialogBtnRight.performClick()
        idle(3)
        assertEquals("bribebexiot://scene/2", opened.configuration.extraData.getString("arguments"))
    }

    @Test
    fun navigateToWxMPLaunchesWeChatAndRelaysItsAnswer() {
        installWeChat()
        val weChat = Robolectric.setupContentProvider(WeChatLaunchProvider::class.java, "com.tencent.mm.sdk.comm.provider")
        openMiniProgram()
        event("navigateToWxMP", mapOf("callbackId" to "cb1", "appId" to "gh_1", "path" to "pages/a", "envVersion" to "trial"))
        // single requires exactly one query, and containsAll checks only that these values are
        // among its arguments, not their positions.
        assertTrue(weChat.requests.single().containsAll(listOf("gh_1", "pages/a", "2")))

        // extMsg holds a number, a list with a null in it and a nested object; the ok reply must
        // carry it exactly as fastjson parses it, under cb1.
        val ext = """{"code":5,"list":[1,null],"user":{"id":"u"}}"""
        answer(WXLaunchMiniProgram.Resp().apply { extMsg = ext })
        val data = JSONObject.parseObject(ext)
        assertEquals("cb1" to JSONObject(mapOf("status" to "ok", "error_code" to "0", "error_msg" to "", "data" to data)), nextAnswer())

        // The second response still answers cb1, so the first one did not clear the id; an extMsg
        // that is not JSON gives an error reply instead.
        answer(WXLaunchMiniProgram.Resp().apply { extMsg = "not json" })
        val (id, reply) = nextAnswer()
        assertEquals("cb1", id)
        assertEquals("error", (reply as JSONObject)["status"])
        assertTrue(reply.getString("error_msg").startsWith("JSON 解析错误"))
    }

    @Test
    fun shareWxMPSendsCardAndAnswersOk() {
        installWeChat()
        openMiniProgram()
        // These three bytes are no image, so the thumbData check below holds only if the file is
        // passed on byte for byte.
        val thumb = File(app.cacheDir, "thumb.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        event("shareWxMP", mapOf("callbackId" to "cb2", "userName" to "gh_2", "path" to "pages/b", "miniprogramType" to "develop",
            "title" to "Lamp", "description" to "Desk lamp", "imageUrl" to thumb.toURI().toString()))
        assertEquals("cb2" to JSONObject(mapOf("status" to "ok", "error_code" to "0", "error_msg" to "")), nextAnswer())
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"), sent.component)
        val message = SendMessageToWX.Req(sent.extras).message
        val card = message.mediaObject as WXMiniProgramObject
        // The SDK writes the id and path in WeChat's form.
        assertEquals(listOf("gh_2@app", "pages/b.html", 1), listOf(card.userName, card.path, card.miniprogramType))
        assertEquals(listOf("Lamp", "Desk lamp"), listOf(message.title, message.description))
        assertArrayEquals(byteArrayOf(7, 8, 9), message.thumbData)
    }

    @Test
    fun shareWxMPErrorsGoBackToMiniProgram() {
        openMiniProgram()
        val thumb = File(app.cacheDir, "thumb.png").apply { writeBytes(byteArrayOf(1)) }
        val share = mapOf("callbackId" to "cb3", "userName" to "gh_3", "imageUrl" to thumb.toURI().toString())
        // Before installWeChat, the send to WeChat fails and comes back as an error reply on the
        // same callback id.
        event("shareWxMP", share)
        assertEquals(error("cb3", "执行send未安装微信 - fail"), nextAnswer())

        installWeChat()
        // Each later case changes one key of share: a URL that cannot be parsed, a missing
        // userName, and a file that does not exist, whose error text goes on past the prefix.
        event("shareWxMP", share + ("imageUrl" to "no address"))
        assertEquals(error("cb3", "图片 URL 无效"), nextAnswer())

        event("shareWxMP", share - "userName")
        assertEquals(error("cb3", "没有userName"), nextAnswer())

        event("shareWxMP", share + ("imageUrl" to "file:/missing.png"))
        assertTrue((nextAnswer().second as JSONObject).getString("error_msg").startsWith("图片下载失败"))
    }

    @Test
    fun malformedEventsAreDropped() {
        val wx = CommonWXApi.getInstance()
        wx.uniMPNavigateToWxMPCallBackId = "before"
        app.createUnimpEventCallBack()
        event("navigateToWxMP", mapOf("callbackId" to "cb4"))
        openMiniProgram()
        // The event sent before the open, data that is not a map, and a map without callbackId are
        // all dropped; only the map below replaces "before", even though it has no appId.
        event("navigateToWxMP", "not a map")
        event("navigateToWxMP", mapOf("appId" to "gh_4"))
        assertEquals("before", wx.uniMPNavigateToWxMPCallBackId)
        event("navigateToWxMP", mapOf("callbackId" to "cb4"))
        assertEquals("cb4", wx.uniMPNavigateToWxMPCallBackId)
    }

    @Test
    fun splashShowsWelcomeLayoutAndIsRemovedOnClose() {
        openMiniProgram()
        // The splash is created through its no-argument constructor. getSplashView must give a
        // ViewGroup with one child, and onCloseSplash must remove that view from its root.
        val splash = opened.configuration.splashClass!!.getDeclaredConstructor().newInstance()
        val root = FrameLayout(app)
        val view = splash.getSplashView(app, WGT_NAME, "name", "icon") as ViewGroup
        root.addView(view)
        assertEquals(1, view.childCount)
        splash.onCloseSplash(root)
        assertEquals(0, root.childCount)
    }
}
