package uts.sdk.modules.sqVoiceWake

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 识别文本
 * final=true 表示句子结束时的文本（onSentenceEnd）
 * index = 句子编号（来自SDK的result.index），Hook层不区分断句/重说，统一透传
 */
open class SqAsrText(
    @JsonNotNull
    open var text: String,
    @JsonNotNull
    open var final: Boolean = false,
    @JsonNotNull
    open var index: Number
): UTSObject()
