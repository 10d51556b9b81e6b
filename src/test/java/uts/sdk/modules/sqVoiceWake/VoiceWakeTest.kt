package uts.sdk.modules.sqVoiceWake

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech

import com.meldarix.stub.AsrServer
import com.tencent.asrv2.AsrConstant
import com.tencent.asrv2.SpeechRecognizerResponse
import com.tencent.asrv2.SpeechRecognizerResult

import io.dcloud.UniMainActivity
import io.dcloud.uts.UTSCallback

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

import java.time.Duration
import java.util.Collections
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VoiceWakeTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val server = AsrServer()
  private val events = Collections.synchronizedList(ArrayList<String>())
  private val texts = Collections.synchronizedList(ArrayList<SqAsrText>())
  private val onEvent = UTSCallback { args -> events.add((args[0] as SqAsrEvent).code!!) }
  private val onText = UTSCallback { args -> texts.add(args[0] as SqAsrText) }

  @Before
  fun setUp() {
    AsrConstant.DEFAULT_RT_REQ_URL = server.url
    tts = null
    ttsReady = false
    volBoosted = false
    // The device's microphone: 100 ms a read; 600 ms of tone, 600 ms of silence, 400 ms of tone.
    var read = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(100)
        val loud = read < 6 || read in 12 until 16
        for (i in 0 until size) data[offset + i] = if (loud) (if (i % 16 < 8) 3000 else -3000).toShort() else 0
        read++
        return size
      }
    })
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
  }

  @After
  fun tearDown() {
    stopTencentAsrByJs()
    captureThread?.join(5000)
    server.close()
  }

  private fun options(model: String = "16k_zh"): SqAsrOptionsJSONObject {
    val o = SqAsrOptionsJSONObject()
    o.appId = "1250000000"
    o.secretId = "id"
    o.secretKey = "key"
    o.token = ""
    o.engineModel = model
    o.vadSilenceTime = 300
    return o
  }

  private fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
  }

  @Test
  fun recognitionReportsSentencesFromTheAudio() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    startTencentAsrByJs(options(), onEvent, onText)
    waitFor { texts.count { it.final } == 2 }
    stopTencentAsrByJs()
    waitFor { events.contains("STOPPED") }
    assertEquals(listOf("READY", "STOPPED"), events.toList())
    val finals = texts.filter { it.final }
    assertEquals(listOf("一段600毫秒的声音", "一段400毫秒的声音"), finals.map { it.text })
    assertEquals(listOf(0, 1), finals.map { it.index })
    assertFalse(texts.first().final)
    assertTrue(texts.indexOf(finals[0]) > 0)
  }

  @Test
  fun busyWhileASessionRunsAndThePromptIsRefused() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    startTencentAsrByJs(options(), onEvent, onText)
    waitFor { events.contains("READY") }
    val second = ArrayList<String>()
    startTencentAsrByJs(options(), UTSCallback { args -> second.add((args[0] as SqAsrEvent).code!!) }, onText)
    assertEquals(listOf("BUSY"), second)
    val prompt = ArrayList<Any?>()
    speakAssistantPromptByJs(UTSCallback { args -> prompt.add(args[0]) })
    assertEquals(listOf<Any?>(false), prompt)
  }

  @Test
  fun micPermissionDeniedAndGranted() {
    assertFalse(hasMicPermissionByJs())
    Robolectric.buildActivity(UniMainActivity::class.java).setup()
    startTencentAsrByJs(options(), onEvent, onText)
    assertEquals(listOf("PERMISSION_DENIED"), events.toList())
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertTrue(hasMicPermissionByJs())
    val granted = ArrayList<Any?>()
    requestMicPermissionByJs(UTSCallback { args -> granted.add(args[0]) })
    assertEquals(listOf<Any?>(true), granted)
  }

  @Test
  fun recognizerFailureGivesError() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    startTencentAsrByJs(options("8k_zh"), onEvent, onText)
    waitFor { events.contains("STOPPED") }
    assertEquals("ERROR", events.first())
    assertEquals("STOPPED", events.last())
    assertTrue(texts.isEmpty())
  }

  @Test
  fun staleSessionCallbacksAreIgnored() {
    asrTextCallback = { item -> texts.add(item) }
    asrEventCallback = { event -> events.add(event.code!!) }
    val response = SpeechRecognizerResponse()
    response.result = SpeechRecognizerResult()
    response.result.voiceTextStr = "旧"
    val stale = TencentAsrListener(captureGen - 1)
    stale.onSentenceEnd(response)
    stale.onRecognitionStart(response)
    stale.onFail(response)
    assertTrue(texts.isEmpty() && events.isEmpty())
    TencentAsrListener(captureGen).onSentenceEnd(response)
    assertEquals("旧", texts.single().text)
  }

  private fun engine(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()

  @Test
  fun speechBoostsVolumeAndRestoresItAfterTheEnd() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
    speakTtsByJs("你好", true)
    // the device's engine finishes starting
    shadowOf(engine()).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("你好", shadowOf(engine()).lastSpokenText)
    assertNotNull(shadowOf(audio).lastAudioFocusRequest)
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    shadowOf(engine()).utteranceProgressListener.onDone(ttsUtteranceId)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    speakTtsByJs("再见", false)
    stopTtsByJs()
    assertTrue(shadowOf(engine()).isStopped)
  }

  @Test
  fun assistantPromptSpeaksAndReportsTheEnd() {
    val results = ArrayList<Any?>()
    speakAssistantPromptByJs(UTSCallback { args -> results.add(args[0]) })
    shadowOf(engine()).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("请说", shadowOf(engine()).lastSpokenText)
    shadowOf(engine()).utteranceProgressListener.onDone(promptId)
    assertEquals(listOf<Any?>(true), results)
    speakAssistantPromptByJs(UTSCallback { args -> results.add(args[0]) })
    stopTtsByJs()
    assertEquals(listOf<Any?>(true, false), results)
  }

  @Test
  fun sosAlarmIsInsistentAndOpensTheApp() {
    postSosAlarmByJs("SOS", "救命")
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val n = shadowOf(nm).getNotification(SOS_NOTIFY_ID)
    assertEquals("sq_sos_alarm_channel", n.channelId)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("sq_sos_alarm_channel").importance)
    assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals("救命", shadowOf(n).contentText)
    assertEquals("io.dcloud.PandoraEntry", shadowOf(n.contentIntent).savedIntent.component!!.className)
    assertNotNull(n.fullScreenIntent)
  }
}
