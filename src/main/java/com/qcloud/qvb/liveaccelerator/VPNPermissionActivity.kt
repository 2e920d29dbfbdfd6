/*
 * Asks for VPN permission as soon as the activity is created, starts TunService once consent is
 * held or granted, and broadcasts the outcome under "permission_result_action" as a boolean extra.
 * The activity then always finishes. onCreate launches the request on the main dispatcher.
 */
package com.qcloud.qvb.liveaccelerator

import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VPNPermissionActivity : ComponentActivity(){
    // 请求VPN权限
    suspend fun VPNPermissionActivity.requestVpnPermission() {
        //处理是否需要授权
        val vpnIntent = VpnService.prepare(this)
        try {
            // A null intent from prepare means consent is already held, so the dialog is skipped.
            if (vpnIntent != null) {
                //代表没有vpn权限
                val launcher = ActivityResultContracts.StartActivityForResult()
                val result = launchSession(launcher, vpnIntent) as ActivityResult
                // On refusal, false is broadcast and the early return keeps the service from
                // starting.
                if (result.resultCode != RESULT_OK) {
                    //手机上的vpn界面为确认界面, 除非手动点击允许,否则一直是0
                    val refreshNodeIntent = Intent("permission_result_action")
                    refreshNodeIntent.putExtra("permission_result_key", false)
                    sendBroadcast(refreshNodeIntent)
                    finish()
                    return
                }
            }
            val tunService = TunService::class.getIntent()
            ServiceStarter.start(this, tunService)

            val refreshNodeIntent = Intent("permission_result_action")
            refreshNodeIntent.putExtra("permission_result_key", true)
            sendBroadcast(refreshNodeIntent)
        } catch (e: Exception) {
            // An exception skips both broadcasts, so listeners get no result, but finish below
            // still runs.
            e.printStackTrace()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SDK_INT >= Build.VERSION_CODES.P) {
            // Android Notch support
            val params: WindowManager.LayoutParams = window.attributes
            CutoutModeHelper.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        }
        // lifecycleScope cancels the suspended request if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            requestVpnPermission()
        }
    }

    companion object
}
