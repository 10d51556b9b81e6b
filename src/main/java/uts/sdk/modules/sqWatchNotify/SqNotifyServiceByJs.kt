package uts.sdk.modules.sqWatchNotify

import android.service.notification.StatusBarNotification

/**
 * 供 JS 侧调用的公开入口，方法体委托给 SqNotifyService 对应回调。
 */
open class SqNotifyServiceByJs: SqNotifyService() {
	/**
	 * 委托 onListenerConnected。
	 */
	open fun onListenerConnectedByJs() {
		// These wrappers run the same code as the system callbacks, including counters and event
		// dispatch.
		onListenerConnected()
	}

	/**
	 * 委托 onListenerDisconnected。
	 */
	open fun onListenerDisconnectedByJs() {
		onListenerDisconnected()
	}

	/**
	 * 委托 onNotificationPosted。
	 */
	open fun onNotificationPostedByJs(sbn: StatusBarNotification) {
		onNotificationPosted(sbn)
	}
}
