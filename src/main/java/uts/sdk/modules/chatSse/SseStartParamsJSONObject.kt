package uts.sdk.modules.chatSse

import io.dcloud.uts.UTSJSONObject

/** 发起请求参数（UTS 强类型：UTSJSONObject + lateinit var） */
open class SseStartParamsJSONObject : UTSJSONObject() {
  open lateinit var url: String        // 必填
  open var method: String? = null      // 可选
  open var headers: String? = null     // 可选
  open var body: String? = null        // 可选
}
