/*
 * A foreground service that attaches its notification on create and again on every start command,
 * recording running and foregroundOk through shared setters. If attaching fails, it records
 * lastError, clears both flags and stops itself. Destroying the service or removing its task
 * clears both flags, and removing the task also releases the watch task.
 */
package uts.sdk.modules.sqUploadKeepalive

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 常驻前台服务
 * 启动即挂前台通知，并把 running / foregroundOk 状态写回。
 */
open class SqKeepAliveService : Service() {
    override fun onCreate() {
        super.onCreate()
        attachForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground 成功才算服务启动成功；失败会写 lastError/foregroundOk。
        attachForeground()
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        setRunning(false)
        setForegroundOk(false)
        super.onDestroy()
    }

    // 用户清掉任务：释放当前任务并停掉服务。
    override fun onTaskRemoved(rootIntent: Intent?) {
        SqWatchLifecycle.releaseTask()
        setRunning(false)
        setForegroundOk(false)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun attachForeground() {
        try {
            // This also runs on every start command; calling startForeground again with the same
            // NOTIFY_ID replaces the notification already shown.
            startForeground(NOTIFY_ID, buildNotification(this))
            setRunning(true)
            setForegroundOk(true)
        } catch (e: Exception) {
            setLastError("startForeground 失败 " + errText(e))
            setRunning(false)
            setForegroundOk(false)
            try { stopSelf() } catch (e: Exception) { }
        }
    }
}
