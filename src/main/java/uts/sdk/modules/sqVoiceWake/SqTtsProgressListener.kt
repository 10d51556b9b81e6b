/*
 * Routes TextToSpeech progress callbacks by utterance id. The assistant prompt counts as
 * successful only through onDone, and as failed through both onError forms and onStop, and each of
 * these then schedules a volume restore. Any other id goes to finishTtsSpeech.
 */
package uts.sdk.modules.sqVoiceWake

import android.speech.tts.UtteranceProgressListener

import io.dcloud.uts.console

/**
 * TTS 播放进度回调
 * 提示音（promptId）结束时走 finishAssistantPrompt 并恢复音量，其余交给 finishTtsSpeech。
 */
open class SqTtsProgressListener : UtteranceProgressListener() {
  /**
   * Start needs no handling, because only completion, errors and stops change state.
   */
  override fun onStart(utteranceId: String?) {}

  override fun onDone(utteranceId: String?) {
    if (utteranceId == promptId) {
      finishAssistantPrompt(true)
      scheduleVolRestore()
    }
    else finishTtsSpeech(utteranceId)
  }

  override fun onError(utteranceId: String?, errorCode: Int) {
    console.log("[sq-wake] TTS 播放失败 code=" + errorCode)
    if (utteranceId == promptId) {
      finishAssistantPrompt(false)
      scheduleVolRestore()
    }
    else finishTtsSpeech(utteranceId)
  }

  override fun onStop(utteranceId: String?, interrupted: Boolean) {
    if (utteranceId == promptId) {
      finishAssistantPrompt(false)
      scheduleVolRestore()
    }
    else finishTtsSpeech(utteranceId)
  }

  /**
   * The single-argument error callback is handled like the coded one, without logging.
   */
  override fun onError(utteranceId: String?) {
    if (utteranceId == promptId) {
      finishAssistantPrompt(false)
      scheduleVolRestore()
    }
    else finishTtsSpeech(utteranceId)
  }
}
