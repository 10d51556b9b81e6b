/*
 * Receives system notification callbacks and turns them into SqNotifyEvent objects for
 * dispatchNotifyEvent. Connect and disconnect set the shared listenerConnected flag and send
 * monitor events, and a disconnect also calls restoreNotificationListener. A posted notification
 * passes through ordered checks: it is counted, then dropped if nothing is listening, and
 * call-category notifications are sent straight away as ringing events. Remaining notifications
 * are dropped if ongoing, from this package or not whitelisted. Otherwise their text is extracted
 * with fallbacks, group summaries are filtered, and the event is sent as sms or msg.
 */
package uts.sdk.modules.sqWatchNotify

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.parseFloat
import io.dcloud.uts.substring
import io.dcloud.uts.toString

/**
 * 通知监听服务（Android 平台使用 NotificationListenerService）
 * 需要用户在系统设置中授予通知使用权
 */
open class SqNotifyService: NotificationListenerService() {
	override fun onListenerConnected() {
		listenerConnected = true
		lastListenerRebindAt = 0
		// 上报 monitor connected 事件
		dispatchNotifyEvent(SqNotifyEvent("monitor", null, null, null, "connected", Date.now()))
		logD("[sq-notify] 通知监听已连接（系统已授权绑定）")
	}

	override fun onListenerDisconnected() {
		listenerConnected = false
		// 上报 monitor disconnected 事件，与 connected 对称
		dispatchNotifyEvent(SqNotifyEvent("monitor", null, null, null, "disconnected", Date.now()))
		// 尝试恢复监听绑定
		restoreNotificationListener()
	}

	override fun onNotificationPosted(sbn: StatusBarNotification) {
		// Counted before any filter, so the received total includes notifications dropped below.
		receivedNotifications++
		logD("[sq-notify] 通知进入 pkg=" + sbn.getPackageName())
		// 定时监听未启动且 jsCallback 未注册时直接丢弃
		if (!pollingMonitor && jsCallback == null) {
			console.log("[sq-notify] 丢弃：jsCallback 未注册 pkg=" + sbn.getPackageName())
			return
		}

		// 来电通知优先：category 为 call 时走独立上报路径，不经过下方白名单
		if (sbn.getNotification().category == Notification.CATEGORY_CALL) {
			val extras = sbn.getNotification().extras
			val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(10)
			val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(10)
			logD("[sq-notify] 来电通知 pkg=" + sbn.getPackageName() + " title=" + (title ?: "null") + " text=" + (text ?: "null"))
			// If no contact name is found, the original title and text are sent unchanged.
			val realName = queryCallNotificationName(UTSAndroid.getAppContext()!!, title, text)
			// 查到联系人名时用其作标题；原标题若是号码则移入正文
			var displayTitle: String? = title
			var displayText: String? = text
			if (realName != null) {
				// Example: if the title is a number and a name is found, the name becomes the
				// title and the number replaces the text.
				if (title != null && isPhoneLikeText(title)) displayText = title
				displayTitle = realName
			}
			logD("[sq-notify] 上报事件 kind=call state=ringing（来自来电通知）")
			dispatchNotifyEvent(SqNotifyEvent(
				"call",
				sbn.getPackageName(),
				displayTitle,
				displayText,
				"ringing",
				parseFloat(sbn.getPostTime().toString())
			))
			return
		}

		// 过滤常驻/服务通知
		if (sbn.isOngoing) {
			logD("[sq-notify] 丢弃：常驻通知 pkg=" + sbn.getPackageName())
			return
		}
		// Read before the filters because both text extraction and the summary check below use it.
		val isGroupSummary = (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0
		// 过滤自身（保活前台通知等）
		if (sbn.getPackageName() == this.getPackageName()) {
			logD("[sq-notify] 丢弃：自身通知")
			return
		}

		// 只监听白名单中的 App 与短信应用，避免转发大量无关通知
		val pkgName = sbn.getPackageName()
		val smsPkg = isSmsPkg(pkgName)
		// SMS packages pass even when they are absent from MSG_WHITELIST.
		if (MSG_WHITELIST.indexOf(pkgName) < 0 && !smsPkg) {
			logD("[sq-notify] 丢弃：非白名单 pkg=" + pkgName)
			return
		}

		// 提取标题与正文
		val extras = sbn.getNotification().extras
		val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(10)
		var text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(10)
		// 组摘要通知优先取 textLines 末行；正文为空白时依次回退 bigText、textLines 末行
		if (isGroupSummary) {
			val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
			// For a summary, the last text line replaces EXTRA_TEXT even when EXTRA_TEXT was
			// non-empty.
			if (textLines != null && textLines.size > 0) text = textLines[textLines.size - 1].toString(10)
		}
		// Order for blank text: bigText first, then the last text line, and otherwise it stays
		// blank or null.
		if (text == null || text.trim().length == 0) {
			text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(10)
			if (text == null || text.trim().length == 0) {
				val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
				if (textLines != null && textLines.size > 0) text = textLines[textLines.size - 1].toString(10)
			}
		}
		logD("[sq-notify] 白名单命中 pkg=" + pkgName + " title=" + (title ?: "null") + " text=" + (text ?: "null"))

		// 放宽过滤：只要 title 或 text 任一非空即上报，让 JS 层统一处理
		val hasTitle = title != null && title.length > 0
		// Uses length rather than trim, so whitespace-only text still counts as present here.
		val hasText = text != null && text.length > 0

		// 组摘要：无正文，或正文仅为“[N] 条新消息”类占位时丢弃并计数
		if (isGroupSummary) {
			if (!hasText) {
				filteredSummaries++
				return
			}
			// Example: "[3]条新消息", "5条消息" and "2 new messages" all match, ignoring case, and are
			// counted as filtered.
			if (UTSRegExp("^(\\[?\\d+\\]?\\s*条(新)?消息|\\d+\\s+new messages?)$", "i").test(text!!.trim())) {
				filteredSummaries++
				return
			}
		}

		if (!hasTitle && !hasText) {
			logD("[sq-notify] 丢弃：标题内容均空 pkg=" + pkgName)
			return
		}

		// 截断过长正文
		val postTime = parseFloat(sbn.getPostTime().toString())
		// Only the text is cut to MAX_CONTENT_LENGTH characters; the title is sent in full.
		val safeText = if (text != null && text.length > MAX_CONTENT_LENGTH)
			text.substring(0, MAX_CONTENT_LENGTH.toInt())
		else text
		logD("[sq-notify] 上报事件 kind=msg pkg=" + pkgName)
		// A null state marks a plain message event.
		dispatchNotifyEvent(SqNotifyEvent(
			if (smsPkg) "sms" else "msg",
			pkgName,
			title,
			safeText,
			null,
			postTime
		))
	}
}
