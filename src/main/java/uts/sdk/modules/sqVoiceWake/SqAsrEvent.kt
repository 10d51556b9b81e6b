package uts.sdk.modules.sqVoiceWake

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 统一识别事件
 * kind: STATE（引擎状态）/ TEXT（识别文本）/ ERROR（错误）
 */
open class SqAsrEvent(
    @JsonNotNull
    open var kind: String,          // STATE | TEXT | ERROR
    open var code: String? = null,  // STATE 码，如 READY/ERROR
    open var text: String? = null   // TEXT 的识别文本
): UTSObject()
