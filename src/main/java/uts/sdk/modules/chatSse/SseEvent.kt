/*
 * Event passed to the listener: type decides which fields are set, data for chunk, and errCode
 * with errMsg for fail.
 */
package uts.sdk.modules.chatSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SseEvent constructor(
  /** 事件类型（用途：chunk=流片段，success=结束，fail=错误） */
  @JsonNotNull
  var type: String,
  /** 流片段文本（用途：逐段返回响应文本） */
  var data: String? = null,
  /** 错误码（HTTP状态码；network异常可能为-1） */
  var errCode: Number? = null,
  /** 错误信息（用途：展示/日志） */
  var errMsg: String? = null
) : UTSObject()
