package uts.sdk.modules.sqVoiceWake

import io.dcloud.uts.UTSJSONObject

/**
 * ASR 启动配置（UTS 强类型：UTSJSONObject + lateinit var）
 */
open class SqAsrOptionsJSONObject : UTSJSONObject() {
    // appId/secretId/secretKey/token 必填
    open lateinit var appId: String
    /**
     * As with appId, reading one of these before it is set throws
     * UninitializedPropertyAccessException instead of giving null.
     */
    open lateinit var secretId: String
    open lateinit var secretKey: String
    open lateinit var token: String           // 临时密钥 token
    open var engineModel: String? = null      // 引擎模型（可选）
    open var hotwordId: String? = null        // 热词表 id（可选）
    open var vadSilenceTime: Number? = null   // VAD 静音切分时长(ms)（可选）
}
