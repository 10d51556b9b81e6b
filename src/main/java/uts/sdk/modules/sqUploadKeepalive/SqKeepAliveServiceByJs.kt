/*
 * Exposes the keep-alive service's lifecycle callbacks under ByJs names, and each one forwards to
 * the inherited method with the same arguments and result.
 */
package uts.sdk.modules.sqUploadKeepalive

import android.content.Intent
import android.os.IBinder

/**
 * uni-app 跨端入口
 *
 * 继承 SqKeepAliveService，各 ByJs 方法直接转发到对应生命周期方法。
 */
open class SqKeepAliveServiceByJs : SqKeepAliveService() {

    open fun onCreateByJs() = onCreate()

    open fun onStartCommandByJs(intent: Intent?, flags: Int, startId: Int): Int =
        onStartCommand(intent, flags, startId)

    open fun onBindByJs(intent: Intent?): IBinder? =
        onBind(intent)

    open fun onDestroyByJs() = onDestroy()

    open fun onTaskRemovedByJs(rootIntent: Intent?) {
        onTaskRemoved(rootIntent)
    }
}
