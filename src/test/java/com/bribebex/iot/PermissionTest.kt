/*
 * Checks PermissionHelper's request flow and tip texts on a launched WelcomeActivity. Requests go
 * through requestPermissions or requestPermission with a code and a callback, and the callback
 * logs each report into results. The test answers system requests itself through
 * onRequestPermissionsResult, then compares the whole sequence of reports.
 */
package com.bribebex.iot

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.TextView
import com.bribebex.iot.utils.PermissionHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    /**
     * Each report is kept as code to granted, so reports that never came also show in the
     * comparison.
     */
    private val results = mutableListOf<Pair<Int, Boolean>>()
    private val record: (Int, Boolean) -> Unit = { code, granted -> results.add(code to granted) }

    @Test
    fun requestsCallBackGrantedOrRefusedAndUnknownCodesAskNothing() {
        val screen = launch().get()
        // The HOME code asks the system for nothing, because no permission request is recorded.
        PermissionHelper.requestPermissions(screen, PermissionHelper.PERM_REQUEST_HOME, record)
        assertNull(shadowOf(screen).lastRequestedPermission)

        // With CAMERA already granted, the camera request is expected to report granted without
        // the test answering any prompt.
        shadowOf(app).grantPermissions(CAMERA)
        PermissionHelper.requestPermissions(screen, PermissionHelper.PERM_REQUEST_CAMERA, record)

        screen.requestPermission(PermissionHelper.PERM_REQUEST_AUDIO, record)
        val audio = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), audio.requestedPermissions.toList())
        screen.onRequestPermissionsResult(audio.requestCode, audio.requestedPermissions, intArrayOf(PERMISSION_GRANTED))

        // Only the start permissions report a refusal.
        for (code in listOf(PermissionHelper.PERM_REQUEST_STORAGE, PermissionHelper.PERM_REQUEST_START)) {
            screen.requestPermission(code, record)
            val asked = shadowOf(screen).lastRequestedPermission
            screen.onRequestPermissionsResult(code, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        }
        // The expected order is the camera report, the audio grant and the start refusal; the HOME
        // call and the storage refusal add nothing.
        assertEquals(listOf(1105 to true, 1102 to true, 1100 to false), results)
    }

    @Test
    fun huaweiShowsExplanationAboveSystemRequest() {
        // On this brand, a tip naming the camera and microphone shows while the system request for
        // the VIDEO code is pending, and the grant closes the tip.
        ShadowBuild.setBrand("HUAWEI")
        val screen = launch().get()
        screen.requestPermission(PermissionHelper.PERM_REQUEST_VIDEO, record)
        val tip = ShadowDialog.getLatestDialog()
        assertTrue(tip.isShowing)
        assertEquals(PermissionHelper.getPermissionCustomTips(arrayOf(CAMERA, RECORD_AUDIO)),
            tip.findViewById<TextView>(R.id.tv_title).text.toString())
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(PermissionHelper.PERM_REQUEST_VIDEO, asked.requestCode)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertFalse(tip.isShowing)
        assertEquals(listOf(1103 to true), results)
    }

    @Test
    fun tipsNameThePermissionsAndTheirUses() {
        // getTips names the permissions in array order, joined by 、 with 和 before the last one,
        // and then lists their uses the same way.
        assertEquals("没有电话、存储、相机和麦克风权限时,我们无法为您提供电话权限、获取/保存资料、拍照/视频咨询和需要声音的音频功能。请点击\"去设置\"开启权限。",
            PermissionHelper.getTips(arrayOf(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO)))
        // READ_EXTERNAL_STORAGE has no text, so nothing takes "和".
        assertEquals("没有相机、存储权限时,我们无法为您提供拍照/视频咨询、获取/保存资料。请点击\"去设置\"开启权限。",
            PermissionHelper.getTips(arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)))
        // For phone and location, getPermissionCustomTips builds a heading and a body that name
        // both permissions and their uses.
        assertEquals("电话和位置信息权限申请说明：\n\n我们需要请求电话和位置信息相关权限，用于" +
            "提供获取来电与通话情况，以正确处理正在播放的音频、视频的开始/暂停状态和提供进行辅助位置处理",
            PermissionHelper.getPermissionCustomTips(arrayOf(READ_PHONE_STATE, ACCESS_FINE_LOCATION)))
    }
}
