package uts.sdk.modules.sqWatchNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 通知事件（推送给 JS 层）
 */
open class SqNotifyEvent(
	/** 事件类型：msg=消息通知 sms=短信 call=来电 monitor=监听服务状态 */
	@JsonNotNull
	open var kind: String,

	/** 应用包名 */
	open var pkg: String? = null,

	/** 消息标题或联系人 */
	open var title: String? = null,

	/** 消息预览内容（摘要已过滤、正文超长已截断；monitor 事件为空） */
	open var content: String? = null,

	/** 事件子状态：monitor 为 connected/disconnected，call 为 ringing/idle/offhook */
	open var state: String? = null,

	/** 事件时间戳（毫秒） */
	open var postTime: Number? = null
) : UTSObject()
