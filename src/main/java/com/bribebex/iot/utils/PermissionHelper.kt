/*
 * Maps request codes to groups of Android runtime permissions and runs one request at a time for a
 * FragmentActivity, keeping the pending code and callback. A request first checks the group with
 * hasPermissions and calls back at once if every permission is held; otherwise it asks the system.
 * The activity must forward onRequestPermissionsResult and onActivityResult so the outcome reaches
 * the stored callback. The companion also builds explanation text from per-permission label and
 * purpose maps, which feeds the tip dialog title. onDestroy clears the pending state so later
 * results invoke nothing.
 */
package com.bribebex.iot.utils

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.util.SparseArray
import android.view.Gravity
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.bribebex.iot.R
import com.bribebex.iot.base.BaseViewModelActivity

import java.util.Locale

/**
 * 当前进程名
 */
fun getAppProcessName(context: Context): String? {
    // From API 28 the name comes straight from the framework. On older systems the running process
    // list is scanned for the entry whose pid equals this process, and the result is null when the
    // list is null or has no match.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Application.getProcessName()
    }
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
}

/**
 * Holds one pending request at a time. Each new request replaces requestCode and
 * requestPermCallBack, and later system results are matched against these fields.
 */
class PermissionHelper(val activity: FragmentActivity) {

    companion object {
        /**
         * These codes are the keys of permMap. PERM_REQUEST_SETTING and PERM_REQUEST_HOME have no
         * entry there, so getPerms returns null for them; onActivityResult instead treats
         * PERM_REQUEST_SETTING as the return from system settings.
         */
        const val PERM_REQUEST_SETTING = 1000
        const val PERM_REQUEST_START = 1100
        const val PERM_REQUEST_HOME = 1101
        const  val PERM_REQUEST_AUDIO = 1102
        const val PERM_REQUEST_VIDEO = 1103
        const val PERM_REQUEST_PHOTO = 1104
        const val PERM_REQUEST_CAMERA = 1105
        const val PERM_REQUEST_STORAGE = 1106
        const val PERM_CALL_PHONE = 1107
        const val PERM_VOD = 1108
        const val TEST = 1109
        //  请求授权联系人
        const  val PERM_REQUEST_CONTACTS = 1110
        //  媒体文件上传
        const val PERM_REQUEST_MEDIA_UPLOAD = 1112

        //  多个权限的时候 按优先级填
        private val permMap =
            SparseArray<Array<String>>().apply{
                // Order inside each array shapes the tip text: getTips joins the last mapped entry
                // with 和 and earlier ones with 、. A permission appears in the text only if both
                // the label and purpose maps have it, so READ_EXTERNAL_STORAGE and READ_CONTACTS
                // are requested but never named.
                val perStore = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                val perPhoneCall = arrayOf(Manifest.permission.CALL_PHONE)
                val perContacts = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

                val perAudio = arrayOf(Manifest.permission.RECORD_AUDIO)
                val perPhoto = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                val perVideo = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                val perOpenDoor = arrayOf(Manifest.permission.CAMERA)

                val perVod = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                val perTest = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

                put(PERM_REQUEST_START, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION))

                put(PERM_CALL_PHONE, perPhoneCall)
                put(PERM_REQUEST_CAMERA, perOpenDoor)
                put(PERM_REQUEST_VIDEO, perVideo)
                put(PERM_REQUEST_AUDIO, perAudio)
                put(PERM_REQUEST_PHOTO, perPhoto)
                put(PERM_REQUEST_STORAGE, perStore)
                put(PERM_REQUEST_CONTACTS, perContacts)

                put(PERM_REQUEST_MEDIA_UPLOAD, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE))

                put(PERM_VOD, perVod)
                put(TEST, perTest)
            }

        /**
         * 权限弹框描述
         */
        private val promptMap =
            ArrayMap<String, String>().apply {
                // Short labels used in both tip builders; a permission missing here is left out of
                // every tip string.
                put(Manifest.permission.CALL_PHONE, "拨打电话")
                put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储")
                put(Manifest.permission.CAMERA, "相机")
                put(Manifest.permission.RECORD_AUDIO, "麦克风")
                put(Manifest.permission.READ_PHONE_STATE, "电话")
                put(Manifest.permission.ACCESS_FINE_LOCATION, "位置信息")
                put(Manifest.permission.WRITE_CONTACTS, "通讯录")
            }

        /**
         * Purpose text paired with promptMap in getTips; both maps must have an entry for a
         * permission to be listed.
         */
        private val serviceMap =
            ArrayMap<String, String>().apply {
                put(Manifest.permission.CALL_PHONE, "拨打电话权限")
                put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "获取/保存资料")
                put(Manifest.permission.CAMERA, "拍照/视频咨询")
                put(Manifest.permission.RECORD_AUDIO, "需要声音的音频功能")
                put(Manifest.permission.READ_PHONE_STATE, "电话权限")
                put(Manifest.permission.ACCESS_FINE_LOCATION, "辅助位置")
                put(Manifest.permission.WRITE_CONTACTS, "保存至通讯录功能")
            }

        // 用户详细的权限申请说明
        private val permissionCustomServiceMap =
            ArrayMap<String, String>().apply {
                // Longer purpose text, read only by getPermissionCustomTips, which produces the
                // dialog title.
                put(Manifest.permission.CALL_PHONE, "在用户需要进行电话支持等情况下，拨打我们的支持电话，以获得相关支持内容")
                put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "在用户使用时，进行获取、保存应用相关资料内容")
                put(
                    Manifest.permission.CAMERA,
                    "提供用户进行拍照/视频咨询等，需要通过摄像头采集信息的功能"
                )
                put(
                    Manifest.permission.RECORD_AUDIO,
                    "提供用户进行语音、视频通话等，需要声音的音频功能"
                )
                put(
                    Manifest.permission.READ_PHONE_STATE,
                    "提供获取来电与通话情况，以正确处理正在播放的音频、视频的开始/暂停状态"
                )
                put(Manifest.permission.ACCESS_FINE_LOCATION, "提供进行辅助位置处理")
                put(Manifest.permission.WRITE_CONTACTS, "提供用户保存相关信息至通讯录功能")
            }

        /**
         * 获取权限
         */
        fun getPerms(requestCode: Int): Array<String>? {
            // Returns null for any code not registered in permMap, and requestPermissions then
            // treats the request as unsupported.
            return permMap[requestCode]
        }

        /**
         * Example for PERM_REQUEST_VIDEO, [CAMERA, RECORD_AUDIO]: CAMERA appends 相机 with no
         * separator. RECORD_AUDIO is the last index, so 和 is added, giving 相机和麦克风, and the
         * purposes are joined the same way. For PERM_REQUEST_PHOTO the last entry,
         * READ_EXTERNAL_STORAGE, is skipped, so the two listed items are joined with 、 rather than
         * 和. An empty or fully unmapped array still formats the sentence, with two empty slots.
         */
        fun getTips(perms: Array<String>): String {
            val sbPrompt = StringBuilder()
            val sbService = StringBuilder()
            perms.forEachIndexed { index, s ->
                val prompt = promptMap[s]
                val service = serviceMap[s]
                if (!TextUtils.isEmpty(prompt) && !TextUtils.isEmpty(service)) {
                    if (index == perms.size - 1 && index > 0 && sbPrompt.isNotEmpty()) {
                        //  最后一个拼接“和”
                        sbPrompt.append("和")
                        sbService.append("和")
                    } else if (sbPrompt.isNotEmpty()) {
                        //  顿号
                        sbPrompt.append("、")
                        sbService.append("、")
                    }
                    sbPrompt.append(promptMap[s])
                    sbService.append(serviceMap[s])
                }
            }
            return String.format(
                "没有%s权限时,我们无法为您提供%s。请点击\"去设置\"开启权限。",
                sbPrompt,
                sbService
            )
        }

        /**
         * Same joining rules as getTips, but the purpose comes from permissionCustomServiceMap,
         * and the label list fills both the heading and the body.
         */
        fun getPermissionCustomTips(perms: Array<String>): String {
            val sbPrompt = StringBuilder()
            val sbService = StringBuilder()
            perms.forEachIndexed { index, s ->
                val prompt = promptMap[s]
                val service = permissionCustomServiceMap[s]
                if (!TextUtils.isEmpty(prompt) && !TextUtils.isEmpty(service)) {
                    if (index == perms.size - 1 && index > 0 && sbPrompt.isNotEmpty()) {
                        //  最后一个拼接“和”
                        sbPrompt.append("和")
                        sbService.append("和")
                    } else if (sbPrompt.isNotEmpty()) {
                        //  顿号
                        sbPrompt.append("、")
                        sbService.append("、")
                    }
                    sbPrompt.append(promptMap[s])
                    sbService.append(permissionCustomServiceMap[s])
                }
            }
            return String.format(
                "%s权限申请说明：\n\n我们需要请求%s相关权限，用于%s",
                sbPrompt,
                sbPrompt,
                sbService
            )
        }

        /**
         * False only for PERM_REQUEST_START and PERM_REQUEST_HOME; onPermissionsDenied uses it to
         * decide whether the denial callback fires.
         */
        fun needShowPromptDialog(requestCode: Int): Boolean {
            return !(requestCode == PERM_REQUEST_START
                    || requestCode == PERM_REQUEST_HOME)
        }

        /**
         * Forwards only when the context is a BaseViewModelActivity; for any other context the
         * call does nothing and the callback is never invoked.
         */
        @JvmStatic
        fun requestPermissions(
            context: Context,
            requestCode: Int,
            callBack: ((Int, Boolean) -> Unit)? = null
        ) {
            if (context is BaseViewModelActivity<*>) {
                context.requestPermission(requestCode, callBack)
            }
        }
    }

    /**
     * Set by each request and cleared by onDestroy; every result path delivers through it.
     */
    private var requestPermCallBack: ((requestCode: Int, result: Boolean) -> Unit)? = null
    /**
     * -1 means no request is pending, and then onPermissionsGranted and onPermissionsDenied invoke
     * nothing.
     */
    private var requestCode: Int = -1
    /**
     * Created only on the brand branch in requestPermissions; while it is showing, new requests
     * return early.
     */
    private var permissionsAlertDialog: Dialog? = null

    /**
     * 权限检查并发起请求
     */
    fun requestPermissions(requestCode: Int,
                           callBack: ((requestCode: Int, result: Boolean) -> Unit)? = null) {
        Log.d("permission", "permission request start code=$requestCode")
        //  避免重复请求
        if (permissionsAlertDialog?.isShowing == true) {
            Log.d("permission", "permission request dialog is showing (permissionsAlertDialog)")
            return
        }
        // The callback and code are stored before the code is validated, so an unsupported code
        // still replaces any earlier pending request.
        requestPermCallBack = callBack
        this.requestCode = requestCode

        val perms = getPerms(requestCode)
        if (perms == null) {
            Log.d("permission", "permission request code $requestCode is not support!")
            return
        }

        // When every permission is already held, success is reported synchronously and no system
        // prompt appears.
        if (hasPermissions(perms)) {
            onPermissionsGranted(requestCode, perms)
            return
        }

        // On this brand only, an explanation dialog is shown on top alongside the system request.
        // It is dismissed in onRequestPermissionsResult, onActivityResult or onDestroy. A failure
        // to show it is logged and the request still goes ahead.
        when (Build.BRAND.lowercase(Locale.ROOT)) {
            "huawei" -> try {
                showPermissionAlertDialog(requestCode)
            } catch (e: Exception) {
                Log.d("permission", "permission + $e")
            }
        }

        // The system answers asynchronously through the activity, which must pass the result to
        // onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(activity, perms, requestCode)
    }

    /**
     * 权限发起后 的回调处理
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A result for a code other than the pending one only closes the tip dialog.
        Log.d("permission", "permission request onRequestPermissionsResult $requestCode, size=${permissions.size}")
        permissionsAlertDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
        if (this.requestCode == requestCode) {
            // One entry that is not granted is enough to report denial. If the system returns
            // empty arrays, the loop passes and onPermissionsGranted gets an empty array; its size
            // differs from the group's, so no success callback fires.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    onPermissionsDenied(requestCode, permissions)
                    return
                }
            }
            onPermissionsGranted(requestCode, permissions)
        }
    }

    /**
     * 从系统设置界面返回后的回调处理
     */
    fun onActivityResult(requestCode: Int) {
        Log.d("permission", "permission request code=$requestCode, current=${this.requestCode}")
        permissionsAlertDialog?.run {
            if (isShowing) {
                dismiss()
            }
        }
        val curCode = this.requestCode
        // A return with PERM_REQUEST_SETTING is mapped back to the stored code: with 1105 pending
        // and a return of 1000, code becomes 1105 and CAMERA is checked again. This path invokes
        // the callback whether or not the permissions are granted. With no pending request, code
        // is -1, getPerms gives null and hasPerm is false.
        if (curCode == requestCode || requestCode == PERM_REQUEST_SETTING) {
            val code = if (requestCode == PERM_REQUEST_SETTING) curCode else requestCode
            val resultPermissions = getPerms(code)
            val hasPerm = resultPermissions != null && hasPermissions(resultPermissions)
            // The callback gets the request's own code, also on a return from system settings.
            requestPermCallBack?.invoke(code, hasPerm)
            Log.d("permission", "permission request not open all perms! code=$code")
        }
    }

    /**
     * Call this when the activity goes away so a late result cannot reach a callback bound to it.
     */
    fun onDestroy() {
        permissionsAlertDialog?.dismiss()
        requestPermCallBack = null
        requestCode = -1
    }

    /**
     * 判断权限是否存在
     * @param perms 权限列表
     * @return 是否存在
     */
    fun hasPermissions(perms: Array<String>): Boolean {
        // Checks every entry without stopping early; an empty array counts as fully granted.
        var hasAll = true
        for (perm in perms) {
            if (ActivityCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                hasAll = false
            }
        }
        return hasAll
    }

    /**
     * 权限被拒绝时回调
     * @param requestCode 请求code
     */
    private fun onPermissionsDenied(requestCode: Int, perms: Array<String>?) {
        // Only START and HOME, or a null or empty group, report false here. For other codes a
        // denial invokes no callback from this method.
        Log.d("permissions", "permission request denied=$requestCode cur=${this.requestCode}")
        if (this.requestCode != -1) {
            if (perms == null || perms.isEmpty() || !needShowPromptDialog(requestCode)) {
                Log.d("permissions", "permission request not show prompt dialog!")
                requestPermCallBack?.invoke(requestCode, false)
            }
        }
    }

    /**
     * 权限获取成功时回调
     * @param requestCode 请求code
     */
    private fun onPermissionsGranted(requestCode: Int, perms: Array<String>) {
        //  回调
        Log.d("permissions", "permission request success=$requestCode, cur=${this.requestCode}")
        // Success fires only when the given array is as long as the registered group, so an empty
        // result array does not count. From requestPermissions the registered array itself is
        // passed, so the sizes always match on that path.
        if (this.requestCode != -1) {
            //  有可能会申请2个权限 才有第一个权限时 先触发回调
            val resultPermissions = getPerms(requestCode)
            if (resultPermissions == null || resultPermissions.size == perms.size) {
                requestPermCallBack?.invoke(requestCode,true)
            }
        }
    }


    private fun showPermissionAlertDialog(requestCode: Int) {
        // A dialog that is still showing is dismissed before it is replaced, so the helper holds
        // only one at a time.
        if (permissionsAlertDialog != null && permissionsAlertDialog!!.isShowing) {
            permissionsAlertDialog!!.dismiss()
            permissionsAlertDialog = null
        }
        val dialog = Dialog(activity,R.style.customDialog)
        permissionsAlertDialog = dialog
        dialog.apply {
            setContentView(R.layout.dialog_transfer_permission_tip)

            val tvTitle = findViewById<TextView>(R.id.tv_title)
            // Falls back to 权限申请 when the code has no permission group.
            tvTitle.text = getRequestCodePopupTip(requestCode) ?: "权限申请"
            val w = window
            if (w != null) {
                // Pins the tip to the top of the screen with light dimming and a transparent
                // window background.
                w.setGravity(Gravity.TOP) //show at top or any where.
                w.setDimAmount(0.1f)
                w.setBackgroundDrawableResource(android.R.color.transparent) //disable background color
            }
            show()
        }

    }

    private fun getRequestCodePopupTip(requestCode: Int): String? {
        // Null when the code is not registered, which leads to the fallback title.
        return getPerms(requestCode)?.let {
            getPermissionCustomTips(it)
        }
    }
}
