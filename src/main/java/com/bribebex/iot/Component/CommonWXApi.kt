/*
 * Wraps the WeChat Open SDK behind one lazily created singleton to launch WeChat mini-programs,
 * share mini-program cards and return launch results to a uni mini-program. visitWechatMini stores
 * the calling instance and callback id on the singleton, and onHandleWxResp later reads them to
 * send the result back as an event. A launch must therefore go through visitWechatMini before its
 * response arrives. shareWechatMini downloads the card image on a background thread before
 * sending, and both sending methods report through a (success, message) callback.
 */
package com.bribebex.iot.Component

import android.content.Context
import com.bribebex.iot.base.App
import com.bribebex.iot.candyUniMPEventHandle
import com.bribebex.iot.util.JsonUtils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.dcloud.common.adapter.util.AndroidResources
import io.dcloud.feature.sdk.Interface.IUniMP
import java.io.UnsupportedEncodingException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

//微信开放平台
class CommonWXApi private  constructor(){
    companion object {
        /**
         * by lazy builds the single instance on the first getInstance call and guards that
         * creation across threads.
         */
        private val shared: CommonWXApi by lazy {
            CommonWXApi();
        }
        @JvmStatic
        fun getInstance(): CommonWXApi {
            return shared
        }
    }
    /**
     * Shared mutable state written by each visitWechatMini call; a later launch overwrites the
     * earlier one's instance and callback id.
     */
    var uniMPInstance: IUniMP? = null
    var uniMPNavigateToWxMPCallBackId: String? = null
    /**
     * Read once when the singleton is built; a missing meta value falls back to a literal id.
     */
    val wxAppId = AndroidResources.getMetaValue("WX_APPID") ?:"xxx"

    // 拉起微信小程序
    public fun visitWechatMini(context: Context, uniMPInstance: IUniMP?, uniMPCallBackId: String?, userName: String?, aPath: String, miniType: String?, finishCallBack: (Boolean,String) -> Unit) {
        this.uniMPInstance = uniMPInstance
        uniMPNavigateToWxMPCallBackId = uniMPCallBackId
        val api: IWXAPI = WXAPIFactory.createWXAPI(context, wxAppId)
        //判断是否安装了微信客户端
        if (!api.isWXAppInstalled) {
            finishCallBack(false,"执行send未安装微信 - fail")
            return
        }
        val req = WXLaunchMiniProgram.Req()
        req.miniprogramType = getMiniType(miniType)
        if (!userName.isNullOrBlank()) {
            req.userName = userName // 小程序原始id
            req.path = aPath
            // The boolean tells only whether the request was sent; data from the launched program
            // arrives later through onHandleWxResp.
            val success = api.sendReq(req)
            finishCallBack(success, if (success) "" else "执行send微信无msgcallBack - fail")
            return
        }
        finishCallBack(false,"没有userName")
    }

    /**
     * 微信小程序分享
     *
     * @param userName     小程序原始id
     * @param aPath     小程序路径
     * @param miniType     小程序版本
     * @param title     微信消息卡片标题
     * @param description     微信消息卡片描述
     * @param imageUrl     微信消息卡片的小图
     * @param webpageUrl     微信消息卡片的 url
     * @param finishCallBack     分享回调
     */
    public fun shareWechatMini(context: Context,userName: String?, aPath: String, miniType: String?,title: String?,description: String?, imageUrl: String?, webpageUrl: String?, finishCallBack: (Boolean,String) -> Unit) {
        val api: IWXAPI = WXAPIFactory.createWXAPI(context, wxAppId)
        if (!api.isWXAppInstalled) {
            finishCallBack(false,"执行send未安装微信 - fail")
            return
        }

        // A null imageUrl becomes an empty string, which URL rejects, so a missing image fails
        // here on the caller's thread before any download.
        val url = try {
            URL(imageUrl ?: "")
        } catch (e: Exception) {
            finishCallBack(false,"图片 URL 无效")
            return
        }
        // 在后台线程下载封面图并发送
        val executor = Executors.newSingleThreadExecutor()
        // finishCallBack runs on this worker thread for every outcome below, unlike the earlier
        // failures, which run on the caller's thread.
        executor.submit(Runnable {
            try {
                val stream = url.openStream()
                val bytes = stream.use { it.readBytes() }
                val miniProgramObj = WXMiniProgramObject()
                // userName is checked only after the image download, so a blank one still costs a
                // download before failing.
                if (!userName.isNullOrBlank()) {
                    miniProgramObj.webpageUrl = webpageUrl ?: "https://www.app-vendor.example/home" // 兼容低版本的网页链接
                    miniProgramObj.userName = userName  // 小程序原始id
                    miniProgramObj.path = aPath //拉起小程序页面的可带参路径
                    miniProgramObj.withShareTicket = false
                    miniProgramObj.miniprogramType = getMiniType(miniType) // 0:正式版， 1：测试版，2：体验版
                    val msg = WXMediaMessage(miniProgramObj)
                    msg.title = title ?: "" // 小程序消息卡片的标题
                    msg.description = description ?: "" // 小程序消息卡片的描述
                    msg.thumbData = bytes // 小程序消息卡片的封面
                    val req = SendMessageToWX.Req()

                    req.transaction = buildTransaction("miniProgram")
                    req.scene = SendMessageToWX.Req.WXSceneSession
                    req.message = msg
                    val success = api.sendReq(req)
                    return@Runnable finishCallBack(success, if (!success) "执行send微信无msgcallBack - fail" else "")
                } else {
                    return@Runnable  finishCallBack(false,"没有userName")
                }

            } catch (e: Exception) {
                 return@Runnable finishCallBack(false, "图片下载失败: ${e.message}")

            }
        })
        // shutdown lets the already submitted task finish and then ends the thread, so each share
        // uses and releases one thread.
        executor.shutdown()
    }
    private fun buildTransaction(type: String?): String {
        // Tags the request with type plus the current milliseconds; for example, "miniProgram" and
        // 123 give "miniProgram123".
        return  if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    /**
     * Maps "trial" to the preview constant and "develop" to test; any other text or null, such as
     * "release", gives release.
     */
    private fun getMiniType(miniType: String?): Int {
        //默认是正式版

        return  when {
            "trial" == miniType -> WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW //  体验版
            "develop" == miniType -> WXMiniProgramObject.MINIPROGRAM_TYPE_TEST //  测试版
            else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        }

    }

    /**
     * 处理微信回调
     * @param resp 微信响应
     */
    public  fun onHandleWxResp(resp: BaseResp) {
        // Only launch responses are handled; other response types are ignored.
        if (resp is WXLaunchMiniProgram.Resp) {
            val extMsg = resp.extMsg
            val callBackId = uniMPNavigateToWxMPCallBackId
            // Without a callback id stored by visitWechatMini, the response is dropped.
            if (callBackId != null) {
                 try {
                     // 将 JSON 字符串转换为 Data
                    val data = extMsg?.toByteArray(Charsets.UTF_8)
                    // A null extMsg sends a failure event with no data.
                    if (data != null) {
                        // 将 Data 转换为 JSONObject
                        val dataDict = JSONObject(String(data, Charsets.UTF_8))
                        val resultInfo: Map<String?, Any?> = JsonUtils.jsonObjectToMap(dataDict)
                        candyUniMPEventHandle( context = App.me(),uniMPInstance,callBack = callBackId, succ = true,dataInfo = resultInfo)
                    } else {
                        candyUniMPEventHandle( context = App.me(),uniMPInstance,callBack = callBackId, succ = false,respMsg = "无法将字符串转换为 Data", dataInfo = null)
                    }
                 } catch (e:UnsupportedEncodingException) {
                     // Encoding and JSON errors each send a failure event carrying the exception
                     // message.
                     candyUniMPEventHandle( context = App.me(),uniMPInstance,callBack = callBackId, succ = false,respMsg = "编码错误: ${e.message}", dataInfo = null)
                 }catch (e:JSONException) {
                     candyUniMPEventHandle( context = App.me(),uniMPInstance,callBack = callBackId, succ = false,respMsg ="JSON 解析错误: ${e.message}", dataInfo = null)
                 }
            }
        }
    }
}
