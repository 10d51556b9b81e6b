package uts.sdk.modules.chatSse

import io.dcloud.uts.UTSObject

/** 任务句柄（用途：中断请求） */
open class SseTask constructor(
  /** 中断方法 */
  var abort: () -> Unit
) : UTSObject()
