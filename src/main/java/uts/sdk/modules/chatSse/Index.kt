/*
 * Exposes a streaming chat request API. startSse tags each request with a fresh id, starts it
 * through SseClient, and turns its callbacks into SseEvent objects for one shared listener.
 * onChatSse replaces that listener and offChatSse clears it. Events that arrive with no listener
 * registered are dropped, and the JS functions only adapt arguments.
 */
package uts.sdk.modules.chatSse

import io.dcloud.uts.Date
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.plus
import io.dcloud.uts.toString

typealias SseListener = (SseEvent) -> Unit

var sseListener: SseListener? = null
var seq: Number = 0

/** 生成会话ID（用途：区分并发流，和多次请求） */
fun nextId(): String {
  seq = seq + 1
  // The id joins the current time and a counter, so the third request yields "sse_<millis>_3", and
  // two requests made in the same millisecond still differ.
  return "sse_" + Date.now().toString(10) + "_" + seq.toString(10)
}

/** 分发事件（用途：把 SseClient 的回调 -> 统一事件） */
fun emit(event: SseEvent) {
  sseListener?.invoke(event)
}

/** 注册监听（用途：可多次调用、后者覆盖） */
fun onChatSse(callback: SseListener) {
  sseListener = callback
}

/** 发起请求（用途：创建 SSE 并返回可中断的任务句柄） */
fun startSse(params: SseStartParams): SseTask {
  val requestId = nextId()
  // A null or empty method falls back to POST, and null headers or body become empty strings.
  val method = if (params.method != null && params.method != "") params.method!! else "POST"
  val headers = params.headers ?: ""
  val body = params.body ?: ""

  SseClient.start(
    requestId = requestId,
    url = params.url,
    method = method,
    headersText = headers,
    body = body,
    onChunk = { chunk -> emit(SseEvent(type = "chunk", data = chunk)) },
    onSuccess = { emit(SseEvent(type = "success")) },
    onFail = { code, msg -> emit(SseEvent(type = "fail", errCode = code, errMsg = msg)) }
  )

  // The abort closure captures this requestId, so it cancels only this one stream.
  return SseTask(abort = { SseClient.abort(requestId) })
}

/** 取消监听（用途：移除当前监听引用） */
fun offChatSse() {
  sseListener = null
}

/** JS桥接：onChatSse（注意用途：兼容 JS 端传入 UTSCallback） */
fun onChatSseByJs(callback: UTSCallback) {
  val cb = if (callback.fnJS != null) callback.fnJS else {
    callback.fnJS = { event: SseEvent -> callback.invoke(event) }
    callback.fnJS
  }
  onChatSse(cb as SseListener)
}

/** JS桥接：startSse（注意用途：转换 JSON 参数） */
fun startSseByJs(params: SseStartParamsJSONObject): SseTask {
  return startSse(SseStartParams(
    url = params.url,
    method = params.method,
    headers = params.headers,
    body = params.body
  ))
}

/** JS桥接：offChatSse（注意用途：与内部API一致） */
fun offChatSseByJs() {
  offChatSse()
}
