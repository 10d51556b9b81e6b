/*
 * Handles the boot-completed broadcast. When the stored autostart flag is set, it starts the
 * keep-alive foreground service and then the launch activity, both by class name. Each start has
 * its own try, so one failing still lets the other run, and an outer catch logs any other
 * exception instead of throwing it.
 */
package uts.sdk.modules.sqUploadKeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import io.dcloud.uts.console

/**
 * 开机自启（BOOT_COMPLETED）
 * 已开启开机自启时，拉起常驻前台服务和主界面。
 */
open class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // A null action becomes an empty string and so falls through with no work.
            val action = intent.action ?: ""
            if (action == Intent.ACTION_BOOT_COMPLETED) {
                // 只判断“是否由 App 明确开过开机自启”。
                val prefs = context.getSharedPreferences(SQ_PREFS, Context.MODE_PRIVATE)
                // Defaults to false, so autostart stays off until the app writes the flag.
                val enabled = prefs.getBoolean(SQ_PREFS_AUTOSTART, false)
                if (!enabled) {
                    console.log("[sq-keepalive] 开机自启未开启，跳过")
                    return
                }

                // 先拉起常驻服务，再拉起主界面；两步各自失败互不影响。
                try {
                    val si = Intent()
                    si.setClassName(context, SERVICE_CLASS)
                    ContextCompat.startForegroundService(context, si)
                } catch (e: Exception) {
                    console.log("[sq-keepalive] 开机拉起服务被拒 " + (e.message ?: ""))
                }
                try {
                    val ai = Intent()
                    ai.setClassName(context, LAUNCH_ACTIVITY)
                    // The receiver's context is not an activity, so startActivity needs NEW_TASK.
                    ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(ai)
                    console.log("[sq-keepalive] 开机已拉起主界面")
                } catch (e: Exception) {
                    console.log("[sq-keepalive] 开机拉起主界面失败 " + (e.message ?: ""))
                }
            }
        } catch (e: Exception) {
            console.log("[sq-keepalive] 开机广播处理异常 " + (e.message ?: ""))
        }
    }
}
