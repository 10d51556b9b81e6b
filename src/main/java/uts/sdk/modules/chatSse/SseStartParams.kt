package uts.sdk.modules.chatSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 发起请求参数（用途：startSse 的强类型入参） */
open class SseStartParams(
  /** 请求地址 */
  @JsonNotNull
  open var url: String,
  /** 请求方法（为空时按 POST） */
  open var method: String? = null,
  /** 请求头文本（格式：K\tV，多行） */
  open var headers: String? = null,
  /** 请求体 */
  open var body: String? = null
) : UTSObject()
