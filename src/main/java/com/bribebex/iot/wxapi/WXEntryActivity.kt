/*
 * Receives WeChat's callback intent. onCreate builds an API object with CommonWXApi's app id, lets
 * handleIntent call back onResp or onReq on this activity, and then finishes at once. Responses go
 * on to CommonWXApi, and requests are ignored.
 */
package com.bribebex.iot.wxapi

import android.app.Activity
import android.os.Bundle
import com.bribebex.iot.Component.CommonWXApi
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调页面：把微信的响应交给CommonWXApi
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, CommonWXApi.getInstance().wxAppId).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        CommonWXApi.getInstance().onHandleWxResp(resp)
    }
}
