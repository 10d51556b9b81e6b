/*
 * Keeps a foreground service alive and opens the system screens that affect it, all exposed to JS
 * through the ByJs wrappers. startKeepAlive sends the start request for the service named by
 * SERVICE_CLASS, and buildNotification builds the ongoing notification on CHANNEL_ID. The flags
 * running, foregroundOk and lastError hold shared state that JS reads back later. Failures are
 * never thrown to JS: each call returns false, and many record a message with setLastError, which
 * getLastError hands out once and then clears. The battery, autostart and notification helpers
 * each try one settings screen and fall back to a broader one, while the native upload and
 * background-task calls return fixed values.
 */
package uts.sdk.modules.sqUploadKeepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.toString
import io.dcloud.uts.console

// 健康数据同步保活，纯 JS 桥（uts.sdk.modules.sqUploadKeepalive）。
// - startKeepAlive/stopKeepAlive/isKeepAliveRunning：前台服务保活核心
// - isIgnoringBatteryOptimizations/requestIgnoreBatteryOptimizations/openBatterySettings：电池优化白名单
// - openAutoStartSettings：各厂商自启动设置页
// - areNotificationsEnabled/openNotificationSettings：通知权限/设置
// - beginBackgroundTask/endBackgroundTask 及原生健康上传接口：Android 端为占位实现
val CHANNEL_ID = "sq_keepalive_v3"
val CHANNEL_NAME = "健康数据同步"
/**
 * Serves as the notification ID, so each re-post replaces the same notification, and also as the
 * PendingIntent request code.
 */
val NOTIFY_ID = 20260808
/**
 * Resolved against the host package; doStart stops with an error message if the manifest does not
 * declare a service under this name.
 */
val SERVICE_CLASS = "uts.sdk.modules.sqUploadKeepalive.SqKeepAliveService"
// 旧版本留下的通道，建通道前删除
val LEGACY_CHANNEL_IDS: UTSArray<String> = _uA("sq_keepalive", "sq_keepalive_v2")
/**
 * SharedPreferences file and key that hold the autostart switch written by setAutoStart.
 */
val SQ_PREFS = "sqKeepAlivePrefs"
val SQ_PREFS_AUTOSTART = "autostart"
val LAUNCH_ACTIVITY = "io.dcloud.PandoraEntry" // uni-app App 端入口页

/**
 * stopKeepAlive clears it, but startKeepAlive does not set it after a successful doStart; it
 * becomes true through setRunning.
 */
@JvmField var running: Boolean = false
fun setRunning(on: Boolean) { running = on }
/**
 * Holds only the newest message, since each error overwrites the one before it.
 */
@JvmField var lastError: String = ""

// Android 12+ 拒绝后台启动前台服务时写入 lastError 的标志前缀
val FGS_DENIED_FLAG = "FGS_DENIED"

fun setLastError(msg: String) {
    lastError = msg
    console.log("[sq-keepalive][err] " + msg)
}

/**
 * A null exception message becomes "unknown", so the built messages never end in the text "null".
 */
fun errText(e: Exception): String = e.message ?: "unknown"

/**
 * Matches on message text rather than exception type; any message containing one of the three
 * substrings counts as a denial.
 */
fun isFgsStartDenied(e: Exception): Boolean {
    val s = errText(e)
    return s.indexOf("mAllowStartForeground") >= 0
        || s.indexOf("startForegroundService() not allowed") >= 0
        || s.indexOf("ForegroundServiceStartNotAllowed") >= 0
}

// 读取后清空
fun getLastError(): String {
    // Read-then-clear: a second call with no new error in between returns "".
    val e = lastError
    lastError = ""
    return e
}

// 通知跳转 PendingIntent，点通知拉起 App 入口页。
fun buildLaunchPendingIntent(ctx: Context): PendingIntent? {
    try {
        // Null when the package has no launcher activity, and then the notification is posted
        // without a tap action.
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (intent == null) {
            return null
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+, and the system needs no
        // changes to this intent.
        return PendingIntent.getActivity(ctx, NOTIFY_ID, intent, PendingIntent.FLAG_IMMUTABLE)
    } catch (e: Exception) {
        setLastError("通知跳转意图构建失败 " + errText(e))
        return null
    }
}

// 取宿主 App 名作通知标题，取不到用 CHANNEL_NAME 兜底。
fun appLabel(ctx: Context): String {
    try {
        // Converts the CharSequence label to a String; any failure falls back to CHANNEL_NAME.
        val label = ctx.packageManager.getApplicationLabel(ctx.applicationInfo)
        return label.toString(10)
    } catch (e: Exception) {
        return CHANNEL_NAME
    }
}

// 通知小图标：依次尝试 App 自带的 sq_keepalive_ic、系统自带图标，最后退回 App 图标。
fun smallIconId(ctx: Context): Int {
    // 1) 宿主 App 提供了 drawable/sq_keepalive_ic 时优先用
    try {
        // getIdentifier returns 0 when no resource matches, which is why 0 means "not found" at
        // each step.
        val self = ctx.getResources().getIdentifier("sq_keepalive_ic", "drawable", ctx.getPackageName())
        if (self != 0) return self
    } catch (e: Exception) {}
    // 2) Android 系统自带图标兜底，避免 setSmallIcon(0)
    val sysList: UTSArray<String> = _uA("stat_sys_upload_done", "stat_sys_download_done", "stat_notify_sync", "stat_notify_more", "ic_popup_sync")
    try {
        var i: Number = 0
        while (i < sysList.length) {
            // For example, if the app has no sq_keepalive_ic and the platform still has
            // stat_sys_upload_done, that id is returned on the first pass.
            val r = ctx.getResources().getIdentifier(sysList[i], "drawable", "android")
            if (r != 0) return r
            i++
        }
    } catch (e: Exception) {}
    // 3) 实在不行就用 App 自己的图标
    return ctx.getApplicationInfo().icon
}

// 前台通知是否已显示，以 foregroundOk 为准
@JvmField var foregroundOk: Boolean = false
fun setForegroundOk(on: Boolean) { foregroundOk = on }

fun isNotifyShown(): Boolean = foregroundOk

// 通道 + 通知 builder
fun buildNotification(ctx: Context): Notification {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // 建通道前删除旧通道 ID
    var i: Number = 0
    while (i < LEGACY_CHANNEL_IDS.length) {
        // Each delete has its own try, so a failure on one ID neither skips the others nor blocks
        // creating the channel.
        try { nm.deleteNotificationChannel(LEGACY_CHANNEL_IDS[i]) } catch (e: Exception) {}
        i++
    }
    // IMPORTANCE_DEFAULT，关闭声音与震动
    val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
    channel.setDescription("后台持续同步手表健康数据")
    // A null sound with null attributes makes the channel silent.
    channel.setSound(null, null)
    channel.enableVibration(false)
    nm.createNotificationChannel(channel)
    val pi = buildLaunchPendingIntent(ctx)
    val smallIcon = smallIconId(ctx)
    // The channel-ID constructor needs API 26+, matching the NotificationChannel created above.
    val builder = Notification.Builder(ctx, CHANNEL_ID)
        .setContentTitle(appLabel(ctx))
        .setContentText("正在守护您的健康")
        .setSmallIcon(smallIcon)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
    if (pi != null) builder.setContentIntent(pi)
    return builder.build()
}

// 启动前台服务。Android 12+ 后台启动会被拒，此时 lastError 以 FGS_DENIED_FLAG 开头。
fun doStart(ctx: Context): Boolean {
    val intent = Intent()
    intent.setClassName(ctx, SERVICE_CLASS)
    try {
        // A null result means no service with this name is declared, which is checked before any
        // start attempt.
        if (ctx.getPackageManager().resolveService(intent, 0) == null) {
            setLastError("服务类未找到 " + SERVICE_CLASS)
            return false
        }
        // True only means the start request was accepted; the started service must still call
        // startForeground, and foregroundOk reflects that separately.
        ctx.startForegroundService(intent)
        return true
    } catch (e: Exception) {
        // Denials get the FGS_DENIED_FLAG prefix so JS can tell them apart from other start
        // failures.
        if (isFgsStartDenied(e)) {
            setLastError(FGS_DENIED_FLAG + " Android 12+ 不允许从后台启动前台服务，需在前台时启动 " + errText(e))
        } else {
            setLastError("启动前台服务失败 " + errText(e))
        }
        return false
    }
}

fun startKeepAlive(): Boolean {
    // Runs before the context check, so the resume callback is registered even when the start
    // fails.
    bindWatchLifecycle()
    try {
        val ctx = UTSAndroid.getAppContext()
        if (ctx == null) {
            setLastError("启动失败：context 为空")
            return false
        }
        if (running) {
            // 已在运行：更新通知即可，不再 startForegroundService
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Re-posting under NOTIFY_ID replaces the current notification rather than adding a
            // second one.
            nm.notify(NOTIFY_ID, buildNotification(ctx))
            // Assigned directly instead of through setLastError, so nothing is logged.
            lastError = ""
            return true
        }
        return doStart(ctx)
    } catch (e: Exception) {
        setLastError("startKeepAlive 异常 " + errText(e))
        return false
    }
}

fun stopKeepAlive(): Boolean {
    val ctx = UTSAndroid.getAppContext()
    if (ctx == null) return false
    val intent = Intent()
    intent.setClassName(ctx, SERVICE_CLASS)
    try {
        // The Boolean returned by stopService is ignored; both flags are cleared only when the
        // call does not throw.
        ctx.stopService(intent)
        running = false
        foregroundOk = false
        return true
    } catch (e: Exception) {
        console.log("[sq-keepalive] 停止失败 " + (e.message ?: ""))
        return false
    }
}

fun isKeepAliveRunning(): Boolean { return running }

// 原生健康上传与后台任务：Android 端未实现，返回占位值
fun configureNativeHealthUpload(config: String): Boolean { return false }
fun stopNativeHealthUpload() {}
fun getNativeHealthUploadStatus(): String { return "{}" }
fun takeNativeHealthUploadResult(): String { return "{}" }
fun beginBackgroundTask(): Boolean { return false }
fun endBackgroundTask() {}
fun isBackgroundTaskActive(): Boolean { return false }

// 电池优化白名单
fun isIgnoringBatteryOptimizations(): Boolean {
    val ctx = UTSAndroid.getAppContext()
    if (ctx == null) {
        setLastError("读取电池优化状态失败：context 为空")
        return false
    }
    try {
        // Checks whether this package is on the system's battery-optimization exemption list.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName())
    } catch (e: Exception) {
        setLastError("读取电池优化状态失败 " + errText(e))
        return false
    }
}

// 优先弹「忽略电池优化」请求；请求失败回退电池设置列表。
fun requestIgnoreBatteryOptimizations(): Boolean {
    val act = UTSAndroid.getUniActivity()
    val ctx = UTSAndroid.getAppContext()
    // Both are needed: the Activity launches the screen and the context supplies the package name.
    if (act == null || ctx == null) {
        setLastError("电池优化跳转失败：拿不到 Activity")
        return false
    }
    try {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // The package: URI names which app the system dialog asks about.
        intent.setData(Uri.parse("package:" + ctx.getPackageName()))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
        return true
    } catch (e: Exception) {
        val firstErr = "电池优化请求失败 " + errText(e)
        // openBatterySettings may record its own error, which the combined message below then
        // overwrites; when it succeeds, lastError is cleared and the first failure is not kept.
        val ok = openBatterySettings()
        if (ok) lastError = ""
        else setLastError(firstErr + "；回退列表页也失败")
        return ok
    }
}

// 回退：电池优化设置列表页
fun openBatterySettings(): Boolean {
    val act = UTSAndroid.getUniActivity()
    if (act == null) {
        setLastError("电池设置页跳转失败：拿不到 Activity")
        return false
    }
    try {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
        return true
    } catch (e: Exception) {
        setLastError("电池设置页跳转失败 " + errText(e))
        return false
    }
}

// ===== 厂商自启动页 =====
// 依次尝试各厂商自启动管理页（包名与类名按下标对应），全部失败则打开应用详情页。
val AUTOSTART_PKGS: UTSArray<String> = _uA("com.miui.securitycenter", "com.huawei.systemmanager", "com.huawei.systemmanager", "com.hihonor.systemmanager", "com.coloros.safecenter", "com.color.safecenter", "com.oplus.safecenter", "com.vivo.permissionmanager", "com.iqoo.secure", "com.samsung.android.sm", "com.oneplus.security", "com.meizu.safe")
val AUTOSTART_CLS: UTSArray<String> =  _uA("com.miui.permcenter.autostart.AutoStartManagementActivity", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity", "com.coloros.safecenter.permission.startup.StartupAppListActivity", "com.color.safecenter.permission.startup.StartupAppListActivity", "com.oplus.safecenter.permission.startup.StartupAppListActivity", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManagerActivity", "com.samsung.android.sm.ui.battery.BatteryActivity", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity", "com.meizu.safe.permission.SmartBGActivity")

/**
 * Any exception, for example when the component does not exist on the device, turns into false so
 * the caller moves on to the next pair.
 */
fun tryStartComponent(ctx: Context, pkg: String, cls: String): Boolean {
    try {
        val intent = Intent()
        intent.setClassName(pkg, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return true
    } catch (e: Exception) {
        return false
    }
}

fun openAutoStartSettings(): Boolean {
    val act = UTSAndroid.getUniActivity()
    val ctx = UTSAndroid.getAppContext()
    if (act == null || ctx == null) return false
    var i: Number = 0
    while (i < AUTOSTART_PKGS.length) {
        // Stops at the first screen that launches, so order in the arrays sets priority.
        if (tryStartComponent(ctx, AUTOSTART_PKGS.get(i), AUTOSTART_CLS.get(i))) {
            console.log("[sq-keepalive] 已跳转自启动设置页 " + AUTOSTART_PKGS.get(i))
            return true
        }
        i++
    }
    try {
        // Reached only after every pair fails; the app details page exists on all devices and
        // takes this package.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.setData(Uri.parse("package:" + ctx.getPackageName()))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
        return true
    } catch (e: Exception) {
        console.log("[sq-keepalive] 自启动设置页跳转失败 " + (e.message ?: ""))
        return false
    }
}

fun setAutoStart(on: Boolean) {
    val ctx = UTSAndroid.getAppContext() ?: return
    // apply() writes asynchronously; a read straight after sees the new value from the in-memory
    // copy.
    try { ctx.getSharedPreferences(SQ_PREFS, Context.MODE_PRIVATE).edit().putBoolean(SQ_PREFS_AUTOSTART, on).apply() } catch (e: Exception) {
        console.log("[sq-keepalive] 自启开关写入异常 " + (e.message ?: ""))
    }
}

fun isAutoStartEnabled(): Boolean {
    val ctx = UTSAndroid.getAppContext() ?: return false
    // Returns false when the key has never been written.
    try { return ctx.getSharedPreferences(SQ_PREFS, Context.MODE_PRIVATE).getBoolean(SQ_PREFS_AUTOSTART, false) } catch (e: Exception) {
        console.log("[sq-keepalive] 自启开关读取异常 " + (e.message ?: ""))
        return false
    }
}

// ===== 通知权限 =====
fun areNotificationsEnabled(): Boolean {
    val ctx = UTSAndroid.getAppContext() ?: return false
    // Has no try, so an exception here reaches the JS caller instead of becoming false.
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
}

fun openNotificationSettings() {
    val act = UTSAndroid.getUniActivity()
    val ctx = UTSAndroid.getAppContext()
    if (act == null || ctx == null) return
    try {
        // Targets this app's own notification page through EXTRA_APP_PACKAGE.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    } catch (e: Exception) {
        console.log("[sq-keepalive] 打开通知设置失败 " + (e.message ?: ""))
    }
}

/**
 * Thin wrappers for the JS bridge; each one only forwards to the function of the same name without
 * the ByJs suffix.
 */
fun prepareWatchScanByJs(): Boolean { return prepareWatchScan() }
fun isWatchTaskRemovedByJs(): Boolean { return isWatchTaskRemoved() }
fun getLastErrorByJs(): String { return getLastError() }
fun isNotifyShownByJs(): Boolean { return isNotifyShown() }
fun startKeepAliveByJs(): Boolean { return startKeepAlive() }
fun stopKeepAliveByJs(): Boolean { return stopKeepAlive() }
fun isKeepAliveRunningByJs(): Boolean { return isKeepAliveRunning() }
fun configureNativeHealthUploadByJs(config: String): Boolean { return configureNativeHealthUpload(config) }
fun stopNativeHealthUploadByJs() { stopNativeHealthUpload() }
fun getNativeHealthUploadStatusByJs(): String { return getNativeHealthUploadStatus() }
fun takeNativeHealthUploadResultByJs(): String { return takeNativeHealthUploadResult() }
fun beginBackgroundTaskByJs(): Boolean { return beginBackgroundTask() }
fun endBackgroundTaskByJs() { endBackgroundTask() }
fun isBackgroundTaskActiveByJs(): Boolean { return isBackgroundTaskActive() }
fun isIgnoringBatteryOptimizationsByJs(): Boolean { return isIgnoringBatteryOptimizations() }
fun requestIgnoreBatteryOptimizationsByJs(): Boolean { return requestIgnoreBatteryOptimizations() }
fun openBatterySettingsByJs(): Boolean { return openBatterySettings() }
fun setAutoStartByJs(on: Boolean) { setAutoStart(on) }
fun isAutoStartEnabledByJs(): Boolean { return isAutoStartEnabled() }
fun openAutoStartSettingsByJs(): Boolean { return openAutoStartSettings() }
fun areNotificationsEnabledByJs(): Boolean { return areNotificationsEnabled() }
fun openNotificationSettingsByJs() { openNotificationSettings() }

// 只注册一次 App 回到前台的回调，转给 SqWatchLifecycle
fun bindWatchLifecycle() {
    // The guard keeps repeated calls from startKeepAlive and prepareWatchScan from registering
    // more resume callbacks.
    if (watchLifecycleBound) return
    watchLifecycleBound = true
    // The callback runs on every activity resume, not just the first one.
    UTSAndroid.onAppActivityResume(fun(){
        SqWatchLifecycle.resume()
    })
}

fun prepareWatchScan(): Boolean {
    // Binds first so the resume callback exists before the scan is prepared.
    bindWatchLifecycle()
    return SqWatchLifecycle.prepareScan()
}

fun isWatchTaskRemoved(): Boolean {
    return SqWatchLifecycle.isTaskRemoved()
}

/**
 * Set once by bindWatchLifecycle and never reset.
 */
var watchLifecycleBound: Boolean = false
