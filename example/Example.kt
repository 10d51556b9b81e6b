// The start: does the host's part under Robolectric (Android) and no more. Robolectric creates the
// host application, whose onCreate calls the plug-in hook; PandoraEntry is launched and opens the
// main activity; then, as the app's JavaScript would, each module's xxxByJs functions are called
// with UTSCallbacks that print what comes back. Run: see README.
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.view.ViewGroup

import com.meldarix.stub.AsrServer
import com.meldarix.stub.ChatServer
import com.tencent.asrv2.AsrConstant

import io.dcloud.PandoraEntry
import io.dcloud.UniMainActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()

  private fun show(label: String, vararg values: Any?) =
    println("[example] " + label + " " + values.joinToString(" ") { JSON.stringify(it) ?: "null" })

  private fun printing(label: String) = UTSCallback { args -> show(label, *args) }

  /** Lets the main looper and background threads run until done() or 10 s. */
  private fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
  }

  @Test
  fun start() {
    show("host: application created:", app.javaClass.name)
    val entry = Robolectric.buildActivity(PandoraEntry::class.java).setup().get()
    val main = Robolectric.buildActivity(UniMainActivity::class.java, shadowOf(entry).nextStartedActivity).setup()
    show("host: PandoraEntry opened", main.get().javaClass.name)
    launchScreen(main.get().window.decorView as ViewGroup)
    chatSse()
    keepAlive(main)
    voiceWake()
    watchNotify()
  }

  private fun launchScreen(decor: ViewGroup) {
    show("sqLaunchScreen isPending/isActive/elapsedMs", uts.sdk.modules.sqLaunchScreen.isPendingByJs(),
      uts.sdk.modules.sqLaunchScreen.isActiveByJs(), uts.sdk.modules.sqLaunchScreen.elapsedMsByJs())
    // the device's renderer draws the overlay's first frame
    decor.getChildAt(decor.childCount - 1).draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    show("sqLaunchScreen after first frame", uts.sdk.modules.sqLaunchScreen.isPendingByJs(),
      uts.sdk.modules.sqLaunchScreen.isActiveByJs(), uts.sdk.modules.sqLaunchScreen.elapsedMsByJs())
    uts.sdk.modules.sqLaunchScreen.setPhaseByJs(2)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    show("sqLaunchScreen overlay alpha after setPhase(2)", decor.getChildAt(decor.childCount - 1).alpha)
    uts.sdk.modules.sqLaunchScreen.finishByJs()
    show("sqLaunchScreen after finish", uts.sdk.modules.sqLaunchScreen.isPendingByJs(),
      uts.sdk.modules.sqLaunchScreen.isActiveByJs(), "overlays left:", decor.childCount - 1)
  }

  private fun chatSse() {
    ChatServer().use { server ->
      var done = false
      uts.sdk.modules.chatSse.onChatSseByJs(UTSCallback { args ->
        show("chatSse event", args[0])
        done = (args[0] as uts.sdk.modules.chatSse.SseEvent).type != "chunk"
      })
      val params = uts.sdk.modules.chatSse.SseStartParamsJSONObject()
      params.url = server.url
      params.method = "POST"
      params.headers = "Accept\ttext/event-stream"
      params.body = "{\"question\": \"今天 天气 怎么样\"}"
      uts.sdk.modules.chatSse.startSseByJs(params)
      runUntil { done }
    }
    ChatServer(300).use { slow ->
      var chunks = 0
      uts.sdk.modules.chatSse.onChatSseByJs(UTSCallback { args -> chunks++; show("chatSse second request", args[0]) })
      val params = uts.sdk.modules.chatSse.SseStartParamsJSONObject()
      params.url = slow.url
      params.body = "one two three four five"
      val task = uts.sdk.modules.chatSse.startSseByJs(params)
      runUntil { chunks > 0 }
      task.abort()
      Thread.sleep(700)
      runUntil { false }
      show("chatSse aborted after chunks:", chunks)
      uts.sdk.modules.chatSse.offChatSseByJs()
    }
  }

  private fun keepAlive(main: org.robolectric.android.controller.ActivityController<UniMainActivity>) {
    show("sqUploadKeepalive startKeepAlive", uts.sdk.modules.sqUploadKeepalive.startKeepAliveByJs())
    // Android runs the service that the start request names
    val service = Robolectric.buildService(uts.sdk.modules.sqUploadKeepalive.SqKeepAliveService::class.java,
      shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    val n = shadowOf(service).lastForegroundNotification
    show("sqUploadKeepalive running/notifyShown", uts.sdk.modules.sqUploadKeepalive.isKeepAliveRunningByJs(),
      uts.sdk.modules.sqUploadKeepalive.isNotifyShownByJs(), "notification:", n.channelId, shadowOf(n).contentTitle, shadowOf(n).contentText)
    show("sqUploadKeepalive prepareWatchScan", uts.sdk.modules.sqUploadKeepalive.prepareWatchScanByJs())
    service.onTaskRemoved(null)
    show("sqUploadKeepalive after task removed: running/taskRemoved/prepareWatchScan", uts.sdk.modules.sqUploadKeepalive.isKeepAliveRunningByJs(),
      uts.sdk.modules.sqUploadKeepalive.isWatchTaskRemovedByJs(), uts.sdk.modules.sqUploadKeepalive.prepareWatchScanByJs())
    main.pause().resume()
    show("sqUploadKeepalive after app resumed: taskRemoved/prepareWatchScan",
      uts.sdk.modules.sqUploadKeepalive.isWatchTaskRemovedByJs(), uts.sdk.modules.sqUploadKeepalive.prepareWatchScanByJs())
    show("sqUploadKeepalive stopKeepAlive", uts.sdk.modules.sqUploadKeepalive.stopKeepAliveByJs(),
      "running:", uts.sdk.modules.sqUploadKeepalive.isKeepAliveRunningByJs())
  }

  private fun voiceWake() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // the device's microphone: 100 ms a read, 500 ms of tone, then silence
    var reads = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(100)
        for (i in 0 until size) data[offset + i] = if (reads < 5 && i % 16 < 8) 3000 else if (reads < 5) -3000 else 0
        reads++
        return size
      }
    })
    AsrServer().use { server ->
      AsrConstant.DEFAULT_RT_REQ_URL = server.url
      val options = uts.sdk.modules.sqVoiceWake.SqAsrOptionsJSONObject()
      options.appId = "1250000000"
      options.secretId = "secret-id"
      options.secretKey = "secret-key"
      options.token = ""
      options.engineModel = "16k_zh"
      options.vadSilenceTime = 300
      val codes = ArrayList<String?>()
      var finals = 0
      show("sqVoiceWake hasMicPermission", uts.sdk.modules.sqVoiceWake.hasMicPermissionByJs())
      uts.sdk.modules.sqVoiceWake.startTencentAsrByJs(options,
        UTSCallback { args -> codes.add((args[0] as uts.sdk.modules.sqVoiceWake.SqAsrEvent).code); show("sqVoiceWake event", args[0]) },
        UTSCallback { args -> if ((args[0] as uts.sdk.modules.sqVoiceWake.SqAsrText).final) finals++; show("sqVoiceWake text", args[0]) })
      runUntil { finals > 0 }
      uts.sdk.modules.sqVoiceWake.stopTencentAsrByJs()
      runUntil { codes.contains("STOPPED") }
    }
    ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
    uts.sdk.modules.sqVoiceWake.speakTtsByJs("你好，我在", true)
    // the device's speech engine finishes starting
    val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
    shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
    show("sqVoiceWake spoken", shadowOf(engine).lastSpokenText)
    uts.sdk.modules.sqVoiceWake.stopTtsByJs()
    uts.sdk.modules.sqVoiceWake.postSosAlarmByJs("SOS 告警", "老人按下了求助键")
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val sos = shadowOf(nm).getNotification(uts.sdk.modules.sqVoiceWake.SOS_NOTIFY_ID)
    show("sqVoiceWake SOS notification", sos.channelId, shadowOf(sos).contentTitle, shadowOf(sos).contentText,
      "insistent:", sos.flags and Notification.FLAG_INSISTENT != 0)
  }

  private fun watchNotify() {
    val service = Robolectric.buildService(uts.sdk.modules.sqWatchNotify.SqNotifyService::class.java).create().get()
    fun post(pkg: String, title: String, text: String) {
      val n = Notification.Builder(app, "c").setSmallIcon(1).setContentTitle(title).setContentText(text).build()
      service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
        UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis()))
    }
    uts.sdk.modules.sqWatchNotify.startMonitorByJs(printing("sqWatchNotify event"))
    service.onListenerConnected()
    post("com.tencent.mm", "妈妈", "晚上回家吃饭吗？")
    post("com.android.mms", "10086", "您的验证码是 1234")
    post("com.example.game", "游戏", "体力已满")
    uts.sdk.modules.sqWatchNotify.startPollingMonitorByJs(false)
    post("com.tencent.mobileqq", "同学", "明天见")
    show("sqWatchNotify drained", uts.sdk.modules.sqWatchNotify.drainMonitorEventsByJs())
    show("sqWatchNotify status", uts.sdk.modules.sqWatchNotify.getNotifyMonitorStatusByJs())
    uts.sdk.modules.sqWatchNotify.stopMonitorByJs()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    show("sqWatchNotify pairing state", uts.sdk.modules.sqWatchNotify.getWatchPairingStateByJs("00:11:22:33:44:55"))
  }
}
