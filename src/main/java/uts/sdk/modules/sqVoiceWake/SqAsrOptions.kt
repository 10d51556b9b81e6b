package uts.sdk.modules.sqVoiceWake

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * ASR 启动鉴权参数（UTS 强类型类）
 */
open class SqAsrOptions(
    @JsonNotNull
    open var appId: String,
    @JsonNotNull
    open var secretId: String,
    @JsonNotNull
    open var secretKey: String,
    @JsonNotNull
    open var token: String,           // 临时密钥 token
    open var engineModel: String? = null,  // 引擎模型（可选）
    open var hotwordId: String? = null,    // 热词表 id（可选）
    open var vadSilenceTime: Number? = null // VAD 静音切分时长(ms)（可选）
): UTSObject()
