/*
 * Reacts to audio-focus changes for TTS, and ignores callbacks from an older generation or those
 * that arrive after the focus request is cleared.
 */
package uts.sdk.modules.sqVoiceWake

import android.media.AudioManager

/**
 * TTS 音频焦点监听
 * 只处理当前代（generation）且焦点请求仍在时的回调：
 * - 暂时失去：停播并安排恢复音量
 * - 永久失去：停止 TTS
 * - 重新获得：若有待播文本则重新播报
 */
open class SqTtsFocusListener(private var generation: Int) : AudioManager.OnAudioFocusChangeListener {
  override fun onAudioFocusChange(change: Int) {
    if (generation != ttsFocusGeneration || ttsFocusRequest == null) return
    when (change) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        ttsFocusHeld = false
        ttsUtteranceId = ""
        try { tts?.stop() } catch (e: Exception) {}
        scheduleVolRestore()
      }
      AudioManager.AUDIOFOCUS_LOSS -> { stopTts(); return }
      AudioManager.AUDIOFOCUS_GAIN -> {
        // Returning early when focus is already held keeps a repeated GAIN from restarting speech.
        if (ttsFocusHeld) return
        ttsFocusHeld = true
        // Speaks the saved text again from the start, with its saved volume choice.
        if (ttsSpeechText.length > 0) speakTts(ttsSpeechText, ttsSpeechVolMax)
      }
    }
  }
}
