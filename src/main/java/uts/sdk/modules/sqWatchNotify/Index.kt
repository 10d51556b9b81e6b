/*
 * Connects Android notification-listener and call-state monitoring to a JavaScript layer. Events
 * go through dispatchNotifyEvent in one of two modes: push mode calls jsCallback directly, and
 * polling mode buffers events in pendingEvents until drainMonitorEvents returns them as JSON. The
 * top-level vars hold the shared state, including the active mode, the telephony registration, the
 * rebind throttle and the counters. That state is set by startMonitor, resumeMonitor,
 * startPollingMonitor and stopMonitor. The rest is permission checks and requests, settings-page
 * intents, Bluetooth bond queries, an installed-app list with a cached icon per app, fixed answers
 * for the iOS-named calls, and ByJs wrappers that adapt UTSCallback to Kotlin lambdas.
 */
package uts.sdk.modules.sqWatchNotify

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.telephony.PhoneNumberUtils
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import io.dcloud.uts.*

import java.io.File
import java.io.FileOutputStream

/**
 * Held together with telephonyManager so that unregisterTelephonyListener detaches the same
 * listener from the same manager it was attached to.
 */
var callListener: SqCallListener? = null
/**
 * Target for push mode; null in polling mode and after stopMonitor, and in that case
 * dispatchNotifyEvent drops events unless polling.
 */
var jsCallback: ((SqNotifyEvent) -> Unit)? = null
/**
 * When true, restoreNotificationListener returns at once without requesting a rebind; also
 * reported as the first status field.
 */
var listenerConnected = false
@JvmField
var logEnabled = false
/**
 * When true, dispatchNotifyEvent buffers events in pendingEvents instead of calling jsCallback.
 */
var pollingMonitor = false
var telephonyManager: TelephonyManager? = null
var telephonyRegistered = false
/**
 * Replaced with a new array, rather than cleared, on each mode change and drain.
 */
var pendingEvents = UTSArray<SqNotifyEvent>()
/**
 * Time in milliseconds of the last rebind request, with 0 meaning none yet; it limits rebind
 * requests to one per 30 seconds.
 */
var lastListenerRebindAt: Number = 0
var receivedNotifications: Number = 0
/**
 * Counts events of kind msg, sms or call, either when the callback returns normally or when
 * drainMonitorEvents hands them out.
 */
var forwardedNotifications: Number = 0
var notificationCallbackErrors: Number = 0
var filteredSummaries: Number = 0
/**
 * Grant codes of READ_CALL_LOG and READ_CONTACTS joined by ':' at registration time; a computed
 * signature always contains ':', so the reset value never matches one.
 */
var callPermissionSignature = ""

/**
 * On Android the iOS-named entry points answer synchronously with fixed values.
 */
fun getIosWatchAuthorization(identifier: String, callback: (String) -> Unit) {
	callback("unsupported")
}

fun getIosConnectedWatches(callback: (String) -> Unit) {
	callback("[]")
}

fun requestIosWatchAuthorization(identifier: String, callback: (String) -> Unit) {
	callback("unsupported")
}

/**
 * Routes one event to the active consumer: buffered in polling mode, passed to jsCallback in push
 * mode, otherwise dropped.
 */
internal fun dispatchNotifyEvent(event: SqNotifyEvent) {
	if (pollingMonitor) {
		// 轮询模式下缓存事件，最多保留 64 条
		if (pendingEvents.length >= 64) {
			pendingEvents.shift()
		}
		pendingEvents.push(event)
		return
	}
	val callback = jsCallback ?: return
	try {
		callback(event)
		// Other kinds are still delivered but are not counted as forwarded.
		if (event.kind == "msg" || event.kind == "sms" || event.kind == "call") {
			forwardedNotifications++
		}
	} catch (e: Exception) {
		notificationCallbackErrors++
		console.log("[sq-notify] 通知回调失败 " + (e.message ?: ""))
	}
}

/**
 * The second field is true when either polling or push mode is active.
 */
fun getNotifyMonitorStatus(): SqNotifyMonitorStatus {
	return SqNotifyMonitorStatus(
		listenerConnected,
		pollingMonitor || jsCallback != null,
		receivedNotifications,
		forwardedNotifications,
		notificationCallbackErrors,
		filteredSummaries
	)
}

/**
 * Returns true if the listener is already connected or a rebind was requested. Returns false with
 * no active consumer, no listener access, a throttled call, no app context, or a throwing request.
 */
fun restoreNotificationListener(): Boolean {
	if (listenerConnected) return true
	if (!pollingMonitor && jsCallback == null) return false
	if (!hasNotificationListenerPermission()) return false
	val now = Date.now()
	// Example: last rebind at 100000 and now 120000 gives a gap of 20000, below 30000, so false;
	// at 131000 the gap is 31000 and the call proceeds.
	if (lastListenerRebindAt > 0 && now - lastListenerRebindAt < 30000) return false
	val app = UTSAndroid.getAppContext() ?: return false
	return try {
		// The timestamp is set before the request, so a request that throws still throttles the
		// next attempt.
		lastListenerRebindAt = now
		NotificationListenerService.requestRebind(ComponentName(app, SQ_NOTIFY_SERVICE_CLASS))
		true
	} catch (e: Exception) {
		false
	}
}

/**
 * Only for verbose tracing; failures that must always be visible call console.log directly.
 */
fun logD(msg: String) {
	if (logEnabled) {
		console.log(msg)
	}
}

/**
 * Package names of messaging, social, mail, dialer and SMS apps, matched as exact strings.
 */
val MSG_WHITELIST: UTSArray<String> = _uA(
	"com.tencent.mm", "com.tencent.mobileqq", "com.tencent.qqlite",
	"com.alibaba.android.rimet", "com.alibaba.android.dingtalk", "com.tencent.wework",
	"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live",
	"com.ss.android.ugc.lite", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill", "com.sina.weibo",
	"org.telegram.messenger", "org.telegram.messenger.web", "org.telegram.plus", "com.whatsapp",
	"com.whatsapp.w4b", "com.facebook.katana", "com.facebook.lite", "com.facebook.orca",
	"com.facebook.mlite", "com.twitter.android", "com.instagram.android", "com.snapchat.android",
	"jp.naver.line.android", "com.skype.raider", "com.microsoft.teams", "com.google.android.gm",
	"com.android.email", "com.kakao.talk", "com.linkedin.android", "com.yahoo.mobile.client.android.flickr",
	"com.android.mms", "com.android.messaging", "com.samsung.android.messaging",
	"com.google.android.apps.messaging", "com.meizu.flyme.sms", "com.android.dialer", "com.coloros.mms",
	"com.miui.sms", "com.huawei.mms"
)

/**
 * The device's default SMS app counts when it matches case-insensitively. Otherwise a substring
 * heuristic applies, so "com.example.Messaging" lowers to contain "messaging" and is true. A
 * failed default lookup falls through to the heuristic.
 */
internal fun isSmsPkg(pkg: String): Boolean {
	val p = pkg.toLowerCase()
	try {
		val app = UTSAndroid.getAppContext()
		if (app != null) {
			val def = Telephony.Sms.getDefaultSmsPackage(app)
			if (def != null && p == def.toLowerCase()) return true
		}
	} catch (e: Exception) {
		logD("[sq-notify] 默认短信应用查询失败")
	}
	return p.indexOf("sms") >= 0 || p.indexOf("mms") >= 0 || p.indexOf("messaging") >= 0
}

val MAX_CONTENT_LENGTH: Number = 200

/**
 * Tries number variants in order: the trimmed raw text, the normalized form, and forms with the
 * country prefix stripped. Empty and repeated variants are skipped, and the first non-blank name
 * found is returned trimmed.
 */
internal fun queryContactName(context: Context, phone: String): String? {
	val normalized = PhoneNumberUtils.normalizeNumber(phone)
	val variants = UTSArray<String>()
	variants.push(phone.trim())
	variants.push(normalized)
	// Example: a normalized "+86" followed by 11 digits is 14 characters and is also tried as the
	// bare 11 digits; the same number written with "0086" is 15 characters and loses 4.
	if (normalized.startsWith("+86") && normalized.length == 14) {
		variants.push(normalized.substring(3))
	}
	if (normalized.startsWith("0086") && normalized.length == 15) {
		variants.push(normalized.substring(4))
	}
	val seen = UTSArray<String>()
	var index = 0
	while (index < variants.length) {
		val value = variants[index]
		if (value.length > 0 && seen.indexOf(value) < 0) {
			seen.push(value)
			val name = lookupContactName(context, value)
			if (name != null && name.trim().length > 0) return name.trim()
		}
		index = index + 1
	}
	return null
}

/**
 * Returns the contact's display name, or null on an empty number, missing READ_CONTACTS, a null
 * cursor, no row or no name column. The returns inside the try still run the finally, so the
 * cursor is always closed once opened.
 */
internal fun lookupContactName(context: Context, phone: String): String? {
	var cursor: Cursor? = null
	return try {
		if (phone.length == 0) {
			logD("[sq-notify] 联系人查询跳过：号码为空")
			return null
		}
		// A permission denial is logged unconditionally, unlike a plain miss, which is logged only
		// through logD.
		if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			console.log("[sq-notify] 联系人查询失败：READ_CONTACTS 未授予")
			return null
		}
		try {
			// The number is URI-encoded because it is appended as a path segment, where characters
			// such as '+' or spaces would otherwise alter the URI.
			val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
			cursor = context.getContentResolver().query(uri, null, null, null, null)
			if (cursor == null) {
				console.log("[sq-notify] 联系人查询失败：cursor 为 null " + phone)
				return null
			}
			if (cursor.moveToFirst()) {
				val index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
				if (index >= 0) {
					val name = cursor.getString(index)
					logD("[sq-notify] 联系人命中 " + phone + " -> " + (name ?: "null"))
					return name
				}
			}
			logD("[sq-notify] 联系人未命中（手机通讯录无此号码）" + phone)
		} catch (e: Exception) {
			console.log("[sq-notify] 联系人查询异常 " + (e.message ?: ""))
		}
		null
	} finally {
		cursor?.close()
	}
}

/**
 * Decides whether notification text looks like a bare phone number. It strips direction-control
 * marks, whitespace, ASCII and full-width brackets, dots and dashes, and turns a leading
 * full-width plus into '+'. Example: "(010) 1234-5678" becomes "01012345678" and returns true,
 * while "Unknown" fails the character scan.
 */
internal fun isPhoneLikeText(value: String): Boolean {
	var normalized = value
	normalized = normalized.replace(UTSRegExp("[\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]", "g"), "")
	normalized = normalized.replace(UTSRegExp("[\\s()（）.\\-\\u2010-\\u2015]", "g"), "")
	normalized = normalized.replace(UTSRegExp("^＋", ""), "+")
	// The 5–24 bound is a quick cut before the scan; the final regex narrows it to 5–20 digits, so
	// 22 digits pass the scan but return false.
	if (normalized.length < 5 || normalized.length > 24) return false
	var index = 0
	while (index < normalized.length) {
		val char = normalized.charAt(index)
		if ("0123456789".indexOf(char) < 0 && char != " " && char != "-" && char != "+") {
			return false
		}
		index = index + 1
	}
	return UTSRegExp("^\\+?\\d{5,20}$", "").test(normalized)
}

/**
 * A phone-like title is looked up directly. A non-blank title that is not a generic incoming-call
 * label is treated as a name already shown, so null is returned without checking the text. A blank
 * or generic title falls through to a phone-like text.
 */
internal fun queryCallNotificationName(context: Context, title: String?, text: String?): String? {
	if (title != null && isPhoneLikeText(title)) {
		return queryContactName(context, title)
	}
	// The match is exact, so a label with extra spaces or different case counts as a real name.
	if (title != null && title.trim().length != 0 && _uA("来电", "未知来电", "未知号码", "Incoming call", "Unknown", "Unknown caller").indexOf(title) < 0) {
		return null
	}
	if (text != null && isPhoneLikeText(text)) {
		return queryContactName(context, text)
	}
	return null
}

/**
 * Attaches a call-state listener only while a consumer is active and READ_PHONE_STATE is granted.
 * Repeated calls are no-ops unless the READ_CALL_LOG or READ_CONTACTS grant has changed since
 * registration, which forces a fresh listener.
 */
internal fun registerTelephonyListener() {
	val app = UTSAndroid.getAppContext()
	// Tears down instead, so calling this after stopMonitor or after a permission revoke leaves
	// nothing attached.
	if ((!pollingMonitor && jsCallback == null) || app == null || app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
		unregisterTelephonyListener()
		return
	}
	val permissionSignature = app.checkSelfPermission(Manifest.permission.READ_CALL_LOG).toString() + ":" + app.checkSelfPermission(Manifest.permission.READ_CONTACTS).toString()
	if (telephonyRegistered && callPermissionSignature == permissionSignature) {
		return
	}
	// The old listener is detached first so two listeners are never attached at once.
	unregisterTelephonyListener()
	try {
		val manager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
		val listener = SqCallListener()
		// The fields are set only after listen succeeds; on an exception they stay cleared from
		// the unregister, so the next call retries.
		manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
		telephonyManager = manager
		callListener = listener
		callPermissionSignature = permissionSignature
		telephonyRegistered = true
	} catch (e: Exception) {
		logD("[sq-notify] 来电监听注册暂不可用")
	}
}

/**
 * The finally resets all registration state even if listen with LISTEN_NONE throws, so the next
 * register starts clean.
 */
internal fun unregisterTelephonyListener() {
	try {
		val manager = telephonyManager
		val listener = callListener
		if (manager != null && listener != null) {
			manager.listen(listener, PhoneStateListener.LISTEN_NONE)
		}
	} catch (e: Exception) {
		logD("[sq-notify] 来电监听注销暂不可用")
	} finally {
		telephonyRegistered = false
		callListener = null
		telephonyManager = null
		callPermissionSignature = ""
	}
}

/**
 * Requested by requestMonitorCallPermissions and checked by hasNotifyPermissions; all three must
 * be granted for the check to pass.
 */
val REQUIRED_PERMS: UTSArray<String> = _uA(
	Manifest.permission.READ_PHONE_STATE,
	Manifest.permission.READ_CALL_LOG,
	Manifest.permission.READ_CONTACTS
)

/**
 * False with no app context; otherwise true only when every entry is granted.
 */
fun hasNotifyPermissions(): Boolean {
	val app = UTSAndroid.getAppContext() ?: return false
	for (i in 0 until REQUIRED_PERMS.length.toInt()) {
		if (app.checkSelfPermission(REQUIRED_PERMS[i]) != PackageManager.PERMISSION_GRANTED) return false
	}
	return true
}

/**
 * Collapses the status string to a boolean, where only "granted" is true.
 */
fun requestWatchCallPermissions(callback: (Boolean) -> Unit) {
	requestWatchCallAuthorization { status -> callback(status == "granted") }
}

val WATCH_CALL_PERMS: UTSArray<String> = _uA(
	Manifest.permission.READ_PHONE_STATE,
	Manifest.permission.READ_CALL_LOG,
	Manifest.permission.READ_CONTACTS
)

fun hasWatchCallPermissions(): Boolean {
	val app = UTSAndroid.getAppContext() ?: return false
	for (i in 0 until WATCH_CALL_PERMS.length.toInt()) {
		if (app.checkSelfPermission(WATCH_CALL_PERMS[i]) != PackageManager.PERMISSION_GRANTED) return false
	}
	return true
}

/**
 * Reports "granted", "denied" or "unavailable". Both permission outcomes re-check the grants
 * instead of trusting the callback arguments, and each path registers the telephony listener so an
 * active monitor picks up new grants at once.
 */
fun requestWatchCallAuthorization(callback: (String) -> Unit) {
	if (hasWatchCallPermissions()) {
		registerTelephonyListener()
		callback("granted")
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		callback("unavailable")
		return
	}
	try {
		UTSAndroid.requestSystemPermission(activity, WATCH_CALL_PERMS, { _, _ ->
			registerTelephonyListener()
			callback(if (hasWatchCallPermissions()) "granted" else "denied")
		}, { _, _ ->
			registerTelephonyListener()
			callback(if (hasWatchCallPermissions()) "granted" else "denied")
		})
	} catch (e: Exception) {
		callback("unavailable")
	}
}

fun openWatchPermissionSettings() {
	val app = UTSAndroid.getAppContext() ?: return
	// NEW_TASK is required because the activity is started from the application context.
	val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
	intent.setData(Uri.parse("package:" + app.getPackageName()))
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	app.startActivity(intent)
}

/**
 * Checked at runtime only from API 33 (TIRAMISU) on; older versions use areNotificationsEnabled
 * instead.
 */
val POST_NOTIFICATIONS: String = "android.permission.POST_NOTIFICATIONS"

/**
 * Returns "unknown" for a malformed address; "error" when there is no adapter, the adapter is off
 * or a call throws; otherwise "bonded", "bonding" or "none".
 */
fun getWatchPairingState(address: String): String {
	return try {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) return "unknown"
		val adapter = BluetoothAdapter.getDefaultAdapter()
		if (adapter == null || !adapter.isEnabled()) return "error"
		when (adapter.getRemoteDevice(address).getBondState()) {
			BluetoothDevice.BOND_BONDED -> "bonded"
			BluetoothDevice.BOND_BONDING -> "bonding"
			else -> "none"
		}
	} catch (e: Exception) {
		"error"
	}
}

/**
 * Starts bonding only from state "none". Every other state is returned unchanged, and a null
 * adapter or a false createBond gives "error".
 */
fun requestWatchPairing(address: String): String {
	val state = getWatchPairingState(address)
	if (state != "none") return state
	return try {
		val adapter = BluetoothAdapter.getDefaultAdapter()
		val started = adapter?.getRemoteDevice(address)?.createBond() == true
		if (started) "started" else "error"
	} catch (e: Exception) {
		"error"
	}
}

fun requestWatchNotificationPermission(callback: (Boolean) -> Unit) {
	requestWatchNotificationAuthorization { status -> callback(status == "granted") }
}

/**
 * Reports "granted", "settings-required" (below API 33 there is no runtime prompt), "unavailable"
 * or "denied". A denial callback answers "denied" without re-checking.
 */
fun requestWatchNotificationAuthorization(callback: (String) -> Unit) {
	if (hasSystemNotificationPermission()) {
		callback("granted")
		return
	}
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
		callback("settings-required")
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		callback("unavailable")
		return
	}
	try {
		UTSAndroid.requestSystemPermission(activity, _uA(POST_NOTIFICATIONS), { _, _ ->
			callback(if (hasSystemNotificationPermission()) "granted" else "denied")
		}, { _, _ ->
			callback("denied")
		})
	} catch (e: Exception) {
		callback("unavailable")
	}
}

/**
 * Below API 33 the answer is whether the user has turned notifications on for the app.
 */
fun hasSystemNotificationPermission(): Boolean {
	val app = UTSAndroid.getAppContext() ?: return false
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		return app.checkSelfPermission(POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
	}
	val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	return nm.areNotificationsEnabled()
}

/**
 * Opens the settings page only for "settings-required"; every other outcome is ignored.
 */
fun requestSystemNotificationPermission() {
	requestWatchNotificationAuthorization { status ->
		if (status == "settings-required") openAppNotificationSettings()
	}
}

/**
 * Prefers the activity for starting the page and otherwise uses the application context. If the
 * notification-settings page cannot be started, it falls back to the app details page, and a
 * failure there is only logged.
 */
fun openAppNotificationSettings() {
	val app = UTSAndroid.getAppContext() ?: return
	val activity = UTSAndroid.getUniActivity()
	val intent = Intent()
	try {
		intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName())
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		if (activity != null) activity.startActivity(intent) else app.startActivity(intent)
	} catch (e: Exception) {
		try {
			val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			fallback.setData(Uri.fromParts("package", app.getPackageName(), null))
			fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			if (activity != null) activity.startActivity(fallback) else app.startActivity(fallback)
		} catch (e1: Exception) {
			console.log("[sq-notify] 打开应用通知设置失败 " + (e1.message ?: ""))
		}
	}
}

fun setLogEnabled(on: Boolean) {
	logEnabled = on
}

/**
 * Throws when there is no app context; callers catch this. The mkdirs result is not checked, and a
 * missing directory then surfaces as a write failure in dumpAppIcon.
 */
fun appIconDir(): File {
	val app = UTSAndroid.getAppContext()!!
	val dir = File(app.getCacheDir(), "sq_app_icons")
	if (!dir.exists()) {
		dir.mkdirs()
	}
	return dir
}

/**
 * Icons are cached per package as PNG files, and an existing non-empty file is reused as is, so a
 * changed app icon is not picked up until the file is removed. Returns "" on any failure.
 */
fun dumpAppIcon(pm: PackageManager, info: ApplicationInfo, dir: File): String {
	return try {
		val file = File(dir, info.packageName + ".png")
		if (file.exists() && file.length() > 0) {
			return file.getAbsolutePath()
		}
		val drawable = pm.getApplicationIcon(info)
		val bmp = drawableToBitmap(drawable, 96, 96) ?: return ""
		try {
			FileOutputStream(file).use { stream ->
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
				stream.flush()
			}
		} catch (e: Exception) {
			// A partial file would be reused as the cached icon next time.
			file.delete()
			throw e
		}
		file.getAbsolutePath()
	} catch (e: Exception) {
		""
	}
}

/**
 * Draws the drawable scaled into a w×h ARGB bitmap; setBounds changes the drawable's own bounds.
 * Returns null on failure, which dumpAppIcon turns into "".
 */
fun drawableToBitmap(d: Drawable, w: Number, h: Number): Bitmap? {
	return try {
		val bmp = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bmp)
		d.setBounds(0, 0, w.toInt(), h.toInt())
		d.draw(canvas)
		bmp
	} catch (e: Exception) {
		null
	}
}

/**
 * A missing app context or a query failure throws inside the try and yields false.
 */
fun canQueryInstalledApps(): Boolean {
	try {
		val app = UTSAndroid.getAppContext()!!
		val pm = app.getPackageManager()
		val intent = Intent(Intent.ACTION_MAIN)
		intent.addCategory(Intent.CATEGORY_LAUNCHER)
		val apps = pm.queryIntentActivities(intent, 0)
		// 除自身外还能查到其他 launcher 应用，视为可查询
		if (apps.size > 1) return true
	} catch (e: Exception) {
		// 查询失败视为不可查询
	}
	return false
}

/**
 * Lists launcher apps as package, label and cached icon path. It skips this app, empty names and
 * packages outside allowedPackages when that list is given; a null list means every package, while
 * an empty one yields none.
 */
internal fun collectInstalledApps(allowedPackages: UTSArray<String>?): UTSArray<SqInstalledApp> {
	val result = UTSArray<SqInstalledApp>()
	try {
		val app = UTSAndroid.getAppContext()!!
		val selfPkg = app.getPackageName()
		val pm = app.getPackageManager()
		val intent = Intent(Intent.ACTION_MAIN)
		intent.addCategory(Intent.CATEGORY_LAUNCHER)
		val activities = pm.queryIntentActivities(intent, 0)
		if (activities.size == 0) return result
		val iconDir = appIconDir()
		val seen = UTSArray<String>()
		for (i in 0 until activities.size) {
			val info = activities.get(i) ?: continue
			val pkg = info.activityInfo?.packageName ?: ""
			if (pkg == "" || pkg == selfPkg) continue
			if (allowedPackages != null && allowedPackages.indexOf(pkg) < 0) continue
			// One app can have several launcher activities, so each package is kept once.
			if (seen.indexOf(pkg) >= 0) continue
			seen.push(pkg)
			try {
				val ai = pm.getApplicationInfo(pkg, 0)
				val labelChar = pm.getApplicationLabel(ai)
				val name = if (labelChar == null) "" else labelChar.toString()
				val iconPath = dumpAppIcon(pm, ai, iconDir)
				result.push(SqInstalledApp(pkg, name, iconPath))
			} catch (e: Exception) {
				// 跳过单条失败
			}
		}
	} catch (e: Exception) {
		console.log("[sq-notify] 查询已安装应用失败 " + (e.message ?: ""))
		// An outer failure discards any partial results and returns an empty list.
		return UTSArray<SqInstalledApp>()
	}
	return result
}

fun getInstalledApps(): UTSArray<SqInstalledApp> {
	return collectInstalledApps(null)
}

/**
 * Checks listener access on the caller's thread, then again on the io dispatcher, since it can
 * change in between. Collection and icon writes run there, and the callback is always invoked on
 * main.
 */
fun getNotificationApps(packages: UTSArray<String>, callback: (UTSArray<SqInstalledApp>) -> Unit) {
	if (!hasNotificationListenerPermission()) {
		callback(UTSArray<SqInstalledApp>())
		return
	}
	UTSAndroid.getDispatcher("io").async(fun(taskParam: Any?) {
		val apps = if (hasNotificationListenerPermission()) collectInstalledApps(packages) else UTSArray<SqInstalledApp>()
		UTSAndroid.getDispatcher("main").async(fun(mainParam: Any?) {
			callback(apps)
		}, null)
	}, null)
}

/**
 * The secure setting holds ':'-separated flattened component names; access counts only when one
 * names exactly this package and SQ_NOTIFY_SERVICE_CLASS.
 */
fun hasNotificationListenerPermission(): Boolean {
	val app = UTSAndroid.getAppContext() ?: return false
	val raw = Settings.Secure.getString(app.getContentResolver(), "enabled_notification_listeners")
	if (raw == null || raw.length == 0) return false
	val parts = raw.split(":")
	for (i in 0 until parts.length.toInt()) {
		val component = ComponentName.unflattenFromString(parts[i])
		if (component != null && component.getPackageName() == app.getPackageName() && component.getClassName() == SQ_NOTIFY_SERVICE_CLASS) {
			return true
		}
	}
	return false
}

/**
 * Must equal the listener service's fully qualified class name, because it is matched against the
 * system setting and used for rebind and the settings page.
 */
val SQ_NOTIFY_SERVICE_CLASS: String = "uts.sdk.modules.sqWatchNotify.SqNotifyService"

/**
 * Tries, in order, the per-app listener detail page (API 31+), the general listener settings page
 * and the app details page, stopping at the first that starts.
 */
fun openNotificationListenerSettings() {
	val app = UTSAndroid.getAppContext() ?: return
	val activity = UTSAndroid.getUniActivity()
	// Returns false instead of throwing so the next page in the chain is tried.
	val startIntent = fun(intent: Intent): Boolean {
		try {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			if (activity != null) activity.startActivity(intent) else app.startActivity(intent)
			return true
		} catch (e: Exception) {
			return false
		}
	}
	// Android 12+ 优先尝试直达本应用的通知使用权详情页
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		try {
			val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
			intent.putExtra(
				Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
				app.getPackageName() + "/" + SQ_NOTIFY_SERVICE_CLASS
			)
			if (startIntent(intent)) return
		} catch (e: Exception) {
			// ignore, fallback below
		}
	}
	if (startIntent(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))) return
	try {
		val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		intent.setData(Uri.fromParts("package", app.getPackageName(), null))
		startIntent(intent)
	} catch (e: Exception) {
		console.log("[sq-notify] 打开通知使用权设置页失败 " + (e.message ?: ""))
	}
}

/**
 * Switches to push mode. Buffered events are discarded, not delivered, and call permissions are
 * requested, which may show a system dialog.
 */
fun startMonitor(callback: (SqNotifyEvent) -> Unit) {
	logD("sq-watch-notify: startMonitor")
	pollingMonitor = false
	pendingEvents = UTSArray()
	jsCallback = callback
	restoreNotificationListener()
	requestMonitorCallPermissions()
}

/**
 * Both grant and deny outcomes call registerTelephonyListener, which itself checks
 * READ_PHONE_STATE. Without an activity it registers with whatever is already granted.
 */
internal fun requestMonitorCallPermissions() {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		registerTelephonyListener()
		return
	}
	try {
		UTSAndroid.requestSystemPermission(activity, REQUIRED_PERMS, { _, _ ->
			registerTelephonyListener()
		}, { _, _ ->
			registerTelephonyListener()
		})
	} catch (e: Exception) {
		console.log("[sq-notify] 申请来电权限异常，降级注册 " + (e.message ?: ""))
		registerTelephonyListener()
	}
}

/**
 * Like startMonitor, but it never prompts and attaches the call listener only if READ_PHONE_STATE
 * is already granted.
 */
fun resumeMonitor(callback: (SqNotifyEvent) -> Unit) {
	pollingMonitor = false
	pendingEvents = UTSArray()
	jsCallback = callback
	restoreNotificationListener()
	val app = UTSAndroid.getAppContext() ?: return
	if (app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
		try {
			registerTelephonyListener()
		} catch (e: Exception) {
			logD("[sq-notify] 来电监听暂不可用")
		}
	}
}

/**
 * Alias of resumeMonitor.
 */
fun onMonitorEvent(callback: (SqNotifyEvent) -> Unit) {
	resumeMonitor(callback)
}

/**
 * Queued events are kept when polling is already active, so repeated calls lose nothing; switching
 * from push mode starts an empty buffer.
 */
fun startPollingMonitor(requestCallPermissions: Boolean) {
	if (!pollingMonitor) {
		pendingEvents = UTSArray()
	}
	pollingMonitor = true
	// Clearing the callback makes dispatch buffer events instead of calling a stale push consumer.
	jsCallback = null
	restoreNotificationListener()
	if (requestCallPermissions) {
		requestMonitorCallPermissions()
		return
	}
	try {
		registerTelephonyListener()
	} catch (e: Exception) {
		logD("[sq-notify] 来电监听暂不可用")
	}
}

/**
 * Swaps in a new buffer before counting, so events handed out are counted once, at drain time
 * rather than at buffering time. An empty buffer yields "[]".
 */
fun drainMonitorEvents(): String {
	val events = pendingEvents
	pendingEvents = UTSArray()
	for (event in events) {
		if (event.kind == "msg" || event.kind == "sms" || event.kind == "call") {
			forwardedNotifications++
		}
	}
	return JSON.stringify(events)!!
}

/**
 * Drops buffered events and detaches the call listener; the notification listener service itself
 * is left as it is.
 */
fun stopMonitor() {
	logD("sq-watch-notify: stopMonitor")
	jsCallback = null
	pollingMonitor = false
	pendingEvents = UTSArray()
	unregisterTelephonyListener()
}

/**
 * Answers "authorized" or "denied" from hasSystemNotificationPermission.
 */
fun getSystemNotificationStatus(callback: (String) -> Unit) {
	callback(if (hasSystemNotificationPermission()) "authorized" else "denied")
}

fun requestSystemNotificationAuthorization(callback: (String) -> Unit) {
	callback("unsupported")
}

/**
 * Each ByJs wrapper stores one Kotlin lambda in fnJS on first use and reuses it on later calls, so
 * the same JS callback maps to the same lambda each time.
 */
fun getIosWatchAuthorizationByJs(identifier: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(status: String) { callback.invoke(status) }
	}
	getIosWatchAuthorization(identifier, callback.fnJS as (String) -> Unit)
}

fun getIosConnectedWatchesByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(value: String) { callback.invoke(value) }
	}
	getIosConnectedWatches(callback.fnJS as (String) -> Unit)
}

fun requestIosWatchAuthorizationByJs(identifier: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(status: String) { callback.invoke(status) }
	}
	requestIosWatchAuthorization(identifier, callback.fnJS as (String) -> Unit)
}

fun getNotifyMonitorStatusByJs(): SqNotifyMonitorStatus {
	return getNotifyMonitorStatus()
}

fun restoreNotificationListenerByJs(): Boolean {
	return restoreNotificationListener()
}

fun hasNotifyPermissionsByJs(): Boolean {
	return hasNotifyPermissions()
}

/**
 * The cached lambda forwards the boolean from requestWatchCallPermissions back to JavaScript
 * through callback.invoke.
 */
fun requestWatchCallPermissionsByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(granted: Boolean) { callback.invoke(granted) }
	}
	requestWatchCallPermissions(callback.fnJS as (Boolean) -> Unit)
}

fun hasWatchCallPermissionsByJs(): Boolean {
	return hasWatchCallPermissions()
}

fun requestWatchCallAuthorizationByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(status: String) { callback.invoke(status) }
	}
	requestWatchCallAuthorization(callback.fnJS as (String) -> Unit)
}

fun openWatchPermissionSettingsByJs() {
	openWatchPermissionSettings()
}

fun getWatchPairingStateByJs(address: String): String {
	return getWatchPairingState(address)
}

fun requestWatchPairingByJs(address: String): String {
	return requestWatchPairing(address)
}

fun requestWatchNotificationPermissionByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(granted: Boolean) { callback.invoke(granted) }
	}
	requestWatchNotificationPermission(callback.fnJS as (Boolean) -> Unit)
}

fun requestWatchNotificationAuthorizationByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(status: String) { callback.invoke(status) }
	}
	requestWatchNotificationAuthorization(callback.fnJS as (String) -> Unit)
}

fun hasSystemNotificationPermissionByJs(): Boolean {
	return hasSystemNotificationPermission()
}

fun requestSystemNotificationPermissionByJs() {
	requestSystemNotificationPermission()
}

fun openAppNotificationSettingsByJs() {
	openAppNotificationSettings()
}

fun setLogEnabledByJs(on: Boolean) {
	setLogEnabled(on)
}

fun canQueryInstalledAppsByJs(): Boolean {
	return canQueryInstalledApps()
}

fun getInstalledAppsByJs(): UTSArray<SqInstalledApp> {
	return getInstalledApps()
}

/**
 * The app list reaches JavaScript on the main dispatcher, because getNotificationApps posts its
 * callback there.
 */
fun getNotificationAppsByJs(packages: UTSArray<String>, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(apps: UTSArray<SqInstalledApp>) { callback.invoke(apps) }
	}
	getNotificationApps(packages, callback.fnJS as (UTSArray<SqInstalledApp>) -> Unit)
}

fun hasNotificationListenerPermissionByJs(): Boolean {
	return hasNotificationListenerPermission()
}

fun openNotificationListenerSettingsByJs() {
	openNotificationListenerSettings()
}

/**
 * startMonitor stores the cached lambda as jsCallback, so each pushed event is handed to
 * callback.invoke.
 */
fun startMonitorByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: SqNotifyEvent) { callback.invoke(event) }
	}
	startMonitor(callback.fnJS as (SqNotifyEvent) -> Unit)
}

fun resumeMonitorByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: SqNotifyEvent) { callback.invoke(event) }
	}
	resumeMonitor(callback.fnJS as (SqNotifyEvent) -> Unit)
}

fun onMonitorEventByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: SqNotifyEvent) { callback.invoke(event) }
	}
	onMonitorEvent(callback.fnJS as (SqNotifyEvent) -> Unit)
}

fun startPollingMonitorByJs(requestCallPermissions: Boolean) {
	startPollingMonitor(requestCallPermissions)
}

/**
 * Returns the buffered events as a JSON array string for callers that poll instead of receiving
 * pushed events.
 */
fun drainMonitorEventsByJs(): String {
	return drainMonitorEvents()
}

fun stopMonitorByJs() {
	stopMonitor()
}

fun getSystemNotificationStatusByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(status: String) { callback.invoke(status) }
	}
	getSystemNotificationStatus(callback.fnJS as (String) -> Unit)
}

fun requestSystemNotificationAuthorizationByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(status: String) { callback.invoke(status) }
	}
	requestSystemNotificationAuthorization(callback.fnJS as (String) -> Unit)
}
