package uts.sdk.modules.sqWatchNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 通知监听状态
 */
open class SqNotifyMonitorStatus(
	/** 通知监听服务是否已被系统连接（已授权） */
	@JsonNotNull
	open var listenerConnected: Boolean = false,

	/** 当前前台是否有 JS 回调已注册 */
	@JsonNotNull
	open var callbackRegistered: Boolean = false,

	/** 收到（onNotificationPosted）的通知总数 */
	@JsonNotNull
	open var received: Number,

	/** 成功上报给 JS 的事件总数 */
	@JsonNotNull
	open var forwarded: Number,

	/** JS 回调抛异常的次数 */
	@JsonNotNull
	open var callbackErrors: Number,

	/** 因纯摘要（[N]/N条新消息）被过滤的次数 */
	@JsonNotNull
	open var summaryFiltered: Number
) : UTSObject()
