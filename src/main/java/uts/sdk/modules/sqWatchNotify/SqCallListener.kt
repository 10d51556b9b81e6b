/*
 * Turns phone call state changes into "call" events sent through dispatchNotifyEvent. When the
 * phone rings, it looks up a contact name for the incoming number and sends both. Idle and offhook
 * send only the state.
 */
package uts.sdk.modules.sqWatchNotify

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * 来电监听（PhoneStateListener）
 *
 * 响铃时查询联系人名并上报；空闲/摘机时上报通话状态。
 * 定时监听未启动且 jsCallback 未注册时直接丢弃。
 */
open class SqCallListener: PhoneStateListener() {
	override fun onCallStateChanged(state: Int, phoneNumber: String?) {
		// 诊断日志：确认 PhoneStateListener 回调是否被触发
		logD("[sq-notify] 来电状态变化 state=" + state.toString() + " number=" + (phoneNumber ?: "null"))
		// Either flag on its own keeps events flowing; they are dropped only when polling is off
		// and no callback is registered.
		if (!pollingMonitor && jsCallback == null) {
			console.log("[sq-notify] 来电丢弃：jsCallback 未注册")
			return
		}
		val postTime = Date.now()
		when (state) {
			TelephonyManager.CALL_STATE_RINGING -> {
				// A null number skips the contact lookup, so the event title stays null.
				val contactName: String? = if (phoneNumber != null) queryContactName(UTSAndroid.getAppContext()!!, phoneNumber) else null
				logD("[sq-notify] 来电联系人 name=" + (contactName ?: "null"))
				logD("[sq-notify] 上报事件 kind=call state=ringing")
				dispatchNotifyEvent(SqNotifyEvent(
					"call",
					null,
					contactName,
					phoneNumber,
					"ringing",
					postTime
				))
			}
			TelephonyManager.CALL_STATE_OFFHOOK,
			TelephonyManager.CALL_STATE_IDLE -> {
				logD("[sq-notify] 上报事件 kind=call state=idle")
				// Number and contact are left null here, and only the state string tells idle from
				// offhook.
				dispatchNotifyEvent(SqNotifyEvent(
					"call",
					null,
					null,
					null,
					if (state == TelephonyManager.CALL_STATE_IDLE) "idle" else "offhook",
					postTime
				))
			}
		}
	}
}
