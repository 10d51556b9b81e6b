/*
 * Completes TextToSpeech setup. On success it marks the engine ready, sets Chinese and speaks the
 * queued text, or plays the assistant prompt if none is queued. On failure it drops the queued
 * text, shuts the engine down and reports the prompt as unfinished.
 */
package uts.sdk.modules.sqVoiceWake

import android.speech.tts.TextToSpeech

import io.dcloud.uts.console

import java.util.Locale

/**
 * TextToSpeech 初始化回调
 * 成功：设中文并播放待播文本，没有待播文本则播助手提示音；
 * 失败：清空待播状态并释放引擎。
 */
open class SqTtsInitListener : TextToSpeech.OnInitListener {
  override fun onInit(status: Int) {
    if (status == TextToSpeech.SUCCESS) {
      ttsReady = true
      try {
        // A failed setLanguage is only logged, and ttsReady stays true.
        tts?.setLanguage(Locale.CHINA)
      } catch (e: Exception) {
        console.log("[sq-wake] TTS setLanguage 异常 " + (e.message ?: ""))
      }
      // 取出并清空初始化前排队的文本
      val pendingText = pendingTtsText
      val pendingVolMax = pendingTtsVolMax
      pendingTtsText = ""
      pendingTtsVolMax = false
      if (pendingText.length > 0) speakTts(pendingText, pendingVolMax)
      else playAssistantPrompt()
    } else {
      ttsReady = false
      pendingTtsText = ""
      pendingTtsVolMax = false
      console.log("[sq-wake] TTS 初始化失败 code=" + status)
      try { tts?.shutdown() } catch (e: Exception) {}
      tts = null
      finishAssistantPrompt(false)
    }
  }
}
