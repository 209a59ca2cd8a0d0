/*
 * Sends results to a running mini-program as named events. A status map is built first, and
 * optional data is added under "data". The map is then turned into a fastjson object, and that
 * object is sent on the given instance.
 */
package com.bribebex.iot

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.sdk.Interface.IUniMP

fun candyUniMPEventHandle(context: Context?, uniMPInstance: IUniMP?, callBack: String, succ: Boolean, respCode: Int = 0, respMsg: String = "", dataInfo: Map<String?, Any?>?) {
    val resultDict = createBaseSendDict(context,succ, respCode, respMsg)
    if (dataInfo != null) {
        resultDict["data"] = dataInfo
    }
    handleUniMPEventHandle(context, uniMPInstance, callBack, resultDict)
}
private fun handleUniMPEventHandle(context: Context?, uniMPInstance: IUniMP?, callBack: String, dataInfo: Map<Any, Any>?) {
    if (dataInfo != null) {
        Log.i("handleUniMPEventHandle", "handleUniMPEventHandle: $dataInfo ")
        val jsonInfo = convertMapToJson(dataInfo)
        // If conversion returns null, or the instance is null, no event is sent and the caller
        // gets no signal.
        if (jsonInfo != null) {
            Log.i("handleUniMPEventHandle", "handleUniMPEventHandle - jsonInfo: $jsonInfo  -- aaa $jsonInfo")
            uniMPInstance?.sendUniMPEvent(callBack, jsonInfo)
        }
    }
}

fun createBaseSendDict(context: Context?, succ: Boolean, respCode: Int = 0, respMsg: String = ""):MutableMap<Any, Any> {
    return mutableMapOf<Any, Any>().apply {
        put("status", if (succ) "ok" else "error")
        // Success always gives the string "0"; failure gives respCode as an Int. For example,
        // succ=false with respCode=3 yields error_code 3.
        put("error_code", if (succ) "0" else respCode)
        put("error_msg", respMsg)
    }
}

private fun convertMapToJson(map: Map<*, *>): JSONObject? {
    return try {
        val jsonString = JSONObject.toJSONString(map)
        JSONObject.parseObject(jsonString)
    } catch (e: Exception) {
        Log.e("handleUniMPEventHandle", "JSON 转换出错: ${e.message}", e)
        null
    }
}
