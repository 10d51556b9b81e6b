/*
 * Listens to the speech recognizer and forwards its events to JS, but only while its ticket
 * matches captureGen, so callbacks from an older capture are dropped. A start emits a READY state.
 * Interim and sentence-begin text go out as non-final, and sentence-end text goes out as final. A
 * failure stops capturing and emits an ERROR state that includes the response code.
 */
package uts.sdk.modules.sqVoiceWake

import com.tencent.asrv2.SpeechRecognizerListener
import com.tencent.asrv2.SpeechRecognizerResponse

import io.dcloud.uts.console

/**
 * 腾讯云语音识别事件监听
 * 只处理当前采集代（ticket == captureGen）的回调：
 * 识别中/句子开始的文本以 final=false 透传，句子结束的文本以 final=true 透传。
 */
open class TencentAsrListener(private var ticket: Int) : SpeechRecognizerListener() {
  override fun onRecognitionStart(response: SpeechRecognizerResponse) {
    if (ticket != captureGen) return
    console.log("[sq-wake] Tencent ASR start voice_id=" + (response.voiceId ?: ""))
    emitState("READY", null)
  }

  override fun onRecognitionResultChange(response: SpeechRecognizerResponse) {
    emitResponse(response, false)
  }

  override fun onSentenceBegin(response: SpeechRecognizerResponse) {
    emitResponse(response, false)
  }

  override fun onSentenceEnd(response: SpeechRecognizerResponse) {
    emitResponse(response, true)
  }

  /**
   * Completion is only logged, with no ticket check, and emits nothing.
   */
  override fun onRecognitionComplete(response: SpeechRecognizerResponse) {
    console.log("[sq-wake] Tencent ASR complete voice_id=" + (response.voiceId ?: ""))
  }

  override fun onMessage(response: SpeechRecognizerResponse) {
    // 不处理
  }

  override fun onFail(response: SpeechRecognizerResponse) {
    if (ticket != captureGen) return
    console.log("[sq-wake] Tencent ASR fail code=" + response.code.toString())
    setCapturing(false)
    emitState("ERROR", "\u8bc6\u522b\u670d\u52a1\u9519\u8bef(" + response.code.toString() + ")")
  }

  /**
   * 从 SpeechRecognizerResponse 取出识别文本，非空时透传给 JS。
   */
  private fun emitResponse(response: SpeechRecognizerResponse?, isFinal: Boolean) {
    if (ticket != captureGen) return
    val result = response?.result ?: return
    // Null or empty text is skipped, so no event carries a blank string.
    val text = result.voiceTextStr
    if (text == null || text.length == 0) return
    // result.index SDK 只透传，Hook层不区分断句/重说 统一透传，断句业务由 App 层决定
    val idx = result.index ?: 0
    emitAsrText(SqAsrText(text, isFinal, idx))
  }
}
