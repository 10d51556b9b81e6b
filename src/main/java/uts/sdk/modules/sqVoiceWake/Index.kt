/*
 * Bridges the script layer to native Android speech recognition, text-to-speech and alarm
 * notifications through top-level functions and shared mutable globals. Recognition runs on one
 * worker thread: it reads 100 ms microphone frames, packs two at a time into little-endian bytes
 * and writes them to a streaming SpeechRecognizer. The capturing flag and the captureGen counter
 * let a stop or a quick restart tell stale threads and permission callbacks to stand down. Speech
 * output creates one engine on first use and tags each utterance with a sequence-based id. It
 * holds transient audio focus and can raise the music stream, with a restore posted on the main
 * looper. The ...ByJs wrappers turn UTSCallback objects into the Kotlin lambdas the other
 * functions take.
 */
package uts.sdk.modules.sqVoiceWake

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech

import androidx.core.content.ContextCompat

import com.tencent.asrv2.AsrConstant
import com.tencent.asrv2.SpeechRecognizer
import com.tencent.asrv2.SpeechRecognizerRequest
import com.tencent.core.ws.Credential
import com.tencent.core.ws.SpeechClient

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import io.dcloud.uts.console

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * 本地语音唤醒 UTS SDK（Android 原生实现）。
 *
 * 能力：
 * 1. 腾讯云实时语音识别：原生 AudioRecord 采麦（16k/单声道/16bit，每包 100ms），
 *    每 2 包（200ms）重组为 little-endian int16 字节交给 SpeechRecognizer，识别结果经回调返回。
 *    麦克风权限用 ContextCompat.checkSelfPermission 检查，缺失时用 requestSystemPermission 申请。
 * 2. TTS 播报（原生 android.speech.tts.TextToSpeech）：可选把 STREAM_MUSIC 拉到上限并申请音频焦点，
 *    结束后延迟恢复原音量。
 * 3. SOS 告警：NotificationManager + Notification 直接发布高重要性通知，附全屏意图。
 * 4. 发短信：原生层不实现，逐号回调 false。
 */

// =====================================================================
// 内部常量 & 状态
// =====================================================================

/** 录音采样率 */
val SAMPLE_RATE = 16000

/** 每攒几包 AudioRecord 帧合并发送一次给云端 */
val CLOUD_FRAMES_PER_CHUNK = 2

/** 每包采样数（100ms） */
val FRAME_SIZE = (SAMPLE_RATE / 10)

/** SpeechRecognizer.write 收 ByteArray，这里用 16bit little-endian：每采样 2 字节 */
val PCM_BYTES_PER_SAMPLE = 2

/** AudioRecord 缓冲倍率（降低丢帧） */
val BUF_MULT = 2

/** pull 采集读偏移量（固定从缓冲起始读） */
val READ_OFFSET = 0

/** SpeechRecognizer.stop 最长等待（ms） */
val ASR_STOP_TIMEOUT_MS = 3000

// ---------- 采集状态 ----------
@Volatile @JvmField var capturing = false
/**
 * Writes the volatile flag, so the capture loop sees the change from any thread when it next
 * checks its loop condition.
 */
fun setCapturing(on: Boolean) { capturing = on }

/** 在读采集线程；调用 stop 时置 capturing=false 让线程自然退出 */
var captureThread: Thread? = null

/** 会话代次：防 stop→立即再 start 时旧线程 finally 覆盖新会话的 capturing/回调（竞态） */
@Volatile var captureGen = 0

/** 采集用 AudioRecord（线程内创建/释放） */
var captureAudioRecord: AudioRecord? = null

/** ASR 事件回调（状态事件，startTencentAsr 注册） */
var asrEventCallback: ((SqAsrEvent) -> Unit)? = null

/** ASR 配置（startTencentAsr 传入） */
var asrOptions: SqAsrOptions? = null

/** ASR 文本回调（识别分片，startTencentAsr 注册） */
var asrTextCallback: ((SqAsrText) -> Unit)? = null

/** 麦克风权限申请结果回调（requestMicPermission 用） */
var permCallback: ((Boolean) -> Unit)? = null

// ---------- TTS 状态 ----------
var tts: TextToSpeech? = null
/**
 * Until this is true, speakTts only records pendingTtsText/pendingTtsVolMax, and
 * playAssistantPrompt does nothing.
 */
var ttsReady = false
var ttsSpeechText = ""
var ttsSpeechVolMax = false
/**
 * Id of the utterance now speaking, such as "sq-voice-wake-3". finishTtsSpeech ignores any other
 * id, so a late callback for an older utterance cannot release focus held for a newer one.
 */
var ttsUtteranceId = ""
var ttsSequence = 0
var ttsFocusRequest: AudioFocusRequest? = null
/**
 * ttsFocusHeld becomes true only on an immediate grant. ttsFocusGeneration rises on every acquire
 * attempt and every release, and each SqTtsFocusListener is built with the value current at its
 * creation.
 */
var ttsFocusHeld = false
var ttsFocusGeneration = 0
/**
 * Holds the latest non-blank text asked for before the engine was ready.
 */
var pendingTtsText = ""
var pendingTtsVolMax = false
/**
 * At most one assistant prompt is pending at a time. finishAssistantPrompt clears promptId and
 * promptCallback before invoking, so each registered callback runs at most once.
 */
var promptId = ""
var promptCallback: ((Boolean) -> Unit)? = null
var promptSequence = 0

// ---------- 音量拉高/恢复状态 ----------
var prevVol = 0
/**
 * volBoosted is true from boostVolume until restoreVolume. prevVol holds the level read at the
 * first boost of that span.
 */
var volBoosted = false

/** 播报结束到恢复音量的延迟（ms） */
val RESTORE_DELAY = 5000

/** setStreamVolume 不带任何 UI/提示标志 */
val VOL_FLAGS_NONE = 0

/** volRestoreRunner 用的主线程 Handler */
var mainHandler: Handler? = null
/**
 * One runner is created and reused, so removeCallbacks can cancel an earlier pending post.
 */
var volRestoreRunner: VolRestoreRunner? = null

// ---------- SOS 状态 ----------
val SOS_NOTIFY_ID = 10087
/**
 * The notification id is fixed, so a new alarm replaces the one already shown instead of stacking
 * beside it.
 */
val SOS_REQ_CODE = 10087
val SOS_CHANNEL_ID = "sq_sos_alarm_channel"

// =====================================================================
// ASR 实现（腾讯云实时语音识别）
// =====================================================================

/** 向 ASR 事件回调发状态事件；未注册回调时只打日志。 */
fun emitState(code: String, text: String?) {
	// The callback is read once into a local, so the null check and the call use the same value.
	// Callback exceptions are logged, not rethrown, so the capture thread's finally still
	// completes.
	val cb = asrEventCallback
	if (cb == null) {
		console.log("[sq-wake] 丢弃事件（未注册回调） code=$code text=${text ?: "null"}")
		return
	}
	try {
		cb(SqAsrEvent("state", code, text))
	} catch (e: Exception) {
		console.log("[sq-wake] 事件回调异常 ${e.message ?: ""}")
	}
}

/** 是否已经持有麦克风权限（ContextCompat 检查）。异常降级 false 走权限申请路径。 */
fun hasMicPermission(): Boolean {
	// Without an application context nothing can be checked. Returning false sends startTencentAsr
	// down the request path.
	val ctx = UTSAndroid.getAppContext() ?: return false
	return try {
		ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
			PackageManager.PERMISSION_GRANTED
	} catch (e: Exception) {
		console.log("[sq-wake] 权限检查异常 ${e.message ?: ""}")
		false
	}
}

/**
 * 申请麦克风权限（UTSAndroid.requestSystemPermission）。
 * 成功回调把授权结果交给 callback，失败回调交 false。
 */
fun requestMicPermission(callback: (Boolean) -> Unit) {
	console.log("[sq-wake] requestMicPermission")
	// The lambdas below read permCallback when they fire, so a newer request's callback also
	// receives the result of an older request that is still pending.
	permCallback = callback
	// With no activity the system dialog cannot be shown, so the callback gets false
	// synchronously.
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		callback(false)
		return
	}
	UTSAndroid.requestSystemPermission(
		activity,
		_uA(Manifest.permission.RECORD_AUDIO),
		{ granted, _ ->
			// 授权结果在第一参
			val cb = permCallback
			cb?.invoke(granted)
		},
		{ _, _ ->
			val cb = permCallback
			// The failure path always reports false, whatever its arguments.
			cb?.invoke(false)
		}
	)
}

/**
 * 启动腾讯云 ASR 实时识别。SDK 自行采录音（原生 AudioRecord）+ 发云端（SpeechClient/SpeechRecognizer）。
 * 有权限则直接启动采集；无权限则先申请，授权后再启动采集（申请期间 stop 则不再开录）。
 * 状态事件经 onEvent 回调，ASR 文本分片经 onText 回调。
 */
fun startTencentAsr(
	options: SqAsrOptions,
	onEvent: (SqAsrEvent) -> Unit,
	onText: (SqAsrText) -> Unit
) {
	console.log("[sq-wake] startTencentAsr capturing=$capturing")
	// Refuses overlapping sessions. Either capturing is set (also while a permission dialog is
	// open), or an old worker is still in cleanup, which can wait up to 3000 ms in
	// recognizer.stop.
	if (capturing || captureThread?.isAlive() == true) {
		onEvent(SqAsrEvent("state", "BUSY", null))
		return
	}
	// Stored in globals before capture starts, because the worker thread and the listeners read
	// them from there.
	asrOptions = options
	asrEventCallback = onEvent
	asrTextCallback = onText
	// 有权限则直接采集，无权限先申请，授权后再启动采集。
	if (hasMicPermission()) {
		spawnCaptureThread()
		return
	}
	console.log("[sq-wake] 请求麦克风权限（按住说话）")
	// Example: captureGen is 4, so this request gets gen 5. If the user stops, then starts again
	// with permission granted, spawnCaptureThread moves captureGen to 6. The late callback then
	// sees 5 != 6 and does nothing.
	val gen = ++captureGen   // 会话代次随请求生成，stop 会使其失配
	// Holding the flag during the dialog makes a second start report BUSY and lets stopTencentAsr
	// cancel the pending request.
	capturing = true         // 暂占会话，stop 可见（回调里再校验代次）
	try {
		requestMicPermission { granted ->
			if (gen != captureGen || !capturing) return@requestMicPermission   // stop 中断申请：不再采集
			if (granted) {
				spawnCaptureThread()
			} else {
				capturing = false
				emitState("PERMISSION_DENIED", null)
			}
		}
	} catch (e: Exception) {
		// Reached only if requestMicPermission throws. The reservation is released so a later
		// start is not reported as BUSY.
		capturing = false
		emitState("PERMISSION_DENIED", e.message ?: "")
	}
}

/** 停止 ASR：置 capturing=false，采集线程退出循环后自行结束识别并收尾。 */
fun stopTencentAsr() {
	console.log("[sq-wake] stopTencentAsr capturing=$capturing")
	// Only clears the flag; it does not join the thread or change captureGen. The worker notices
	// at its next loop check, after the current read returns, then flushes, closes the recognizer
	// and emits STOPPED.
	capturing = false
}

/** 起采集线程（权限已就绪）。采集线程收尾时清 capturing（代次匹配），释放 client/recorder。 */
fun spawnCaptureThread() {
	// Bumping here makes any older worker's gen stale. Its loop condition gen == captureGen fails,
	// and its finally skips the capturing/STOPPED writes.
	captureGen++   // 新会话代次；旧线程收尾时用代次判它是不是"当前"会话，防竞态
	capturing = true
	try {
		// captureThread is kept so startTencentAsr can see whether a worker is still alive.
		val th = Thread(CaptureWorker())
		captureThread = th
		th.start()
	} catch (e: Exception) {
		// The failed thread never ran, so the flag is released here and an ERROR is reported
		// directly.
		capturing = false
		console.log("[sq-wake] 采集线程启动失败 ${e.message ?: ""}")
		emitState("ERROR", "采集线程启动失败 ${e.message ?: ""}")
	}
}

/** 向 ASR 文本回调发识别分片；未注册回调时忽略。 */
fun emitAsrText(item: SqAsrText) {
	// An unregistered text callback is skipped silently, unlike emitState, which logs.
	val cb = asrTextCallback ?: return
	try {
		cb(item)
	} catch (e: Exception) {
		console.log("[sq-wake] ASR 文本回调异常 ${e.message ?: ""}")
	}
}

/**
 * ASR 采集主循环。当前代次（gen==captureGen）才写 capturing/回调。步骤：
 * 1. 建 AudioRecord（失败则发 ERROR 退出）；
 * 2. 建 SpeechClient(DEFAULT_RT_REQ_URL)+Credential(appid/secretId/secretKey ← SqAsrOptions) + SpeechRecognizerRequest + listener → start；
 * 3. 循环：AudioRecord.read → 攒 2 包（200ms）little-endian → recognizer.write(ByteArray)；capturing 转 false 即跳出；
 * 4. finally：刷余量 → recognizer.stop(≤timeout) → close → client.shutdown → 释放 recorder → 发 STOPPED。
 */
fun runCaptureLoop() {
	// Generation snapshot; every later write to shared state or callback below is guarded against
	// this value.
	val gen = captureGen
	// A stop that arrived before the thread started reports STOPPED without opening the
	// microphone.
	if (!capturing) {
		emitState("STOPPED", null)
		return
	}
	val options = asrOptions ?: run {
		emitState("ERROR", "识别参数缺失")
		return
	}
	// 1) AudioRecord（初始化失败则直接结束）
	val initErr = initCaptureAudio()
	// No recorder was created and the try/finally below is never entered, so the flag is cleared
	// here directly.
	if (initErr != null) {
		console.log("[sq-wake] 录音初始化失败 $initErr")
		emitState("ERROR", "麦克风启动失败，请重试")
		capturing = false
		return
	}
	val record = captureAudioRecord
	// One frame: 16000 / 10 = 1600 samples = 100 ms.
	val pcm = ShortArray(FRAME_SIZE)
	// 攒 2 包（200ms）再发给云端。ByteBuffer 设为 LITTLE_ENDIAN：putShort 写入即 little-endian int16。
	val frameBuf = ByteBuffer.allocate(FRAME_SIZE * PCM_BYTES_PER_SAMPLE * CLOUD_FRAMES_PER_CHUNK)
	// Capacity is 1600 × 2 × 2 = 6400 bytes, i.e. 200 ms of 16-bit mono audio. LITTLE_ENDIAN makes
	// putShort write the low byte first.
	frameBuf.order(ByteOrder.LITTLE_ENDIAN)
	var client: SpeechClient? = null
	var recognizer: SpeechRecognizer? = null
	try {
		// 2) client + recognizer
		val credential = Credential()
		credential.setAppid(options.appId)
		credential.setSecretId(options.secretId)
		credential.setSecretKey(options.secretKey)
		credential.setToken(options.token)
		client = SpeechClient(AsrConstant.DEFAULT_RT_REQ_URL)
		val request = SpeechRecognizerRequest()
		// The engine model is set only when non-empty; otherwise the request keeps the library
		// default.
		if (options.engineModel != null && options.engineModel != "") {
			request.setEngineModelType(options.engineModel)
		}
		request.setVoiceFormat(1)                  // 1 = pcm
		// 开启 VAD；尾部静音阈值默认 800ms，调用方可通过 vadSilenceTime 覆盖。
		request.setNeedVad(1)
		request.setVadSilenceTime(options.vadSilenceTime?.toInt() ?: 800)
		request.setFilterPunc(1)
		request.setConvertNumMode(1)
		request.setFilterEmptyResult(1)
		request.set("result_mod", 0)
		if (options.hotwordId != null && options.hotwordId != "") {
			request.setHotWordId(options.hotwordId)
		}
		// The listener is built with this session's gen.
		recognizer = SpeechRecognizer(client, credential, request, TencentAsrListener(gen))
		recognizer.start()   // 开始识别会话
		// 3) 边采边发
		record?.startRecording()
		// Counts reads, not samples. A short read still counts as a frame, so a chunk can be
		// smaller than 6400 bytes.
		var pendingFrames = 0
		// Ends on either an explicit stop or a newer session bumping captureGen.
		while (capturing && gen == captureGen) {
			val ar = captureAudioRecord ?: break
			val n = ar.read(pcm, READ_OFFSET, FRAME_SIZE)
			// Zero or negative returns (error codes) add nothing and do not count as a frame; the
			// loop just reads again.
			if (n <= 0) continue
			// n never exceeds FRAME_SIZE, so two frames (3200 bytes each) always fit in the
			// 6400-byte buffer.
			for (i in 0 until n) frameBuf.putShort(pcm[i])
			pendingFrames++
			if (pendingFrames >= CLOUD_FRAMES_PER_CHUNK) {
				(frameBuf as Buffer).flip()
				// Example: after two full reads the position is 6400. The flip just above sets the
				// limit to 6400 and the position to 0, so remaining() is 6400 and all of it is
				// copied. clear then rewinds for the next chunk. Casting to Buffer calls the
				// base-class flip/clear, whose signatures exist on every Java runtime.
				val bytes = ByteArray(frameBuf.remaining())
				frameBuf.get(bytes)
				(frameBuf as Buffer).clear()
				recognizer.write(bytes)
				pendingFrames = 0
			}
		}
	} catch (e: Throwable) {
		// Throwable catches errors from the library too. ERROR is emitted only while the session
		// is current and not stopped, so a user stop never shows as an error.
		console.log("[sq-wake] 腾讯云 ASR 循环异常 ${e.message ?: ""}")
		if (capturing && gen == captureGen) {
			emitState("ERROR", "云端识别连接中断，请重试")
		}
	} finally {
		// 4) 收尾：停录音、发出剩余音频、结束识别并释放资源。
		try { record?.stop() } catch (_: Exception) {}
		// 把未攒满一块的剩余音频发出
		try {
			// Sends a partial chunk left by a stop or an exception. Example: a stop after one
			// frame leaves position 3200, so 3200 bytes go out before the stop signal. Skipped if
			// a newer session now owns captureGen.
			if (recognizer != null && frameBuf.position() > 0 && gen == captureGen) {
				(frameBuf as Buffer).flip()
				val bytes = ByteArray(frameBuf.remaining())
				frameBuf.get(bytes)
				recognizer.write(bytes)
			}
		} catch (_: Throwable) {}
		// stop waits at most 3000 ms. A timeout is logged by the inner catch, so close still runs.
		if (recognizer != null) {
			try {
				try {
					recognizer.stop(ASR_STOP_TIMEOUT_MS.toLong())   // 发结束标识，等收尾
				} catch (te: Throwable) {
					console.log("[sq-wake] 腾讯云 ASR 结束确认超时 ${te.message ?: ""}")
				}
				recognizer.close()   // 释放识别器
			} catch (ce: Throwable) {
				console.log("[sq-wake] 腾讯云 ASR 关闭异常 ${ce.message ?: ""}")
			}
		}
		try { client?.shutdown() } catch (e: Throwable) { console.log("[sq-wake] 腾讯云 ASR 客户端释放异常 ${e.message ?: ""}") }
		// Runs even for a superseded session, because this thread created the recorder in the same
		// global slot.
		releaseCaptureAudio()
		// Only the current session clears the flag. Otherwise an old worker finishing after a
		// restart would switch capturing off under the new session.
		if (gen == captureGen) {
			capturing = false
			emitState("STOPPED", null)
		}
	}
}

// =====================================================================
// 采集初始化 / 释放
// =====================================================================

/** 采集初始化（采集线程内）：AudioRecord。返回 null=成功，非 null=失败原因文案。 */
fun initCaptureAudio(): String? {
	// A recorder already present is reused, so a repeat call does nothing.
	if (captureAudioRecord != null) return null
	val minBuf = AudioRecord.getMinBufferSize(
		SAMPLE_RATE,
		AudioFormat.CHANNEL_IN_MONO,
		AudioFormat.ENCODING_PCM_16BIT
	)
	// getMinBufferSize returns negative error codes for unsupported parameters or hardware
	// trouble.
	if (minBuf <= 0) return "AudioRecord 最小缓冲获取失败 ret=$minBuf"
	val ar = AudioRecord(
		MediaRecorder.AudioSource.MIC,
		SAMPLE_RATE,
		AudioFormat.CHANNEL_IN_MONO,
		AudioFormat.ENCODING_PCM_16BIT,
		minBuf * BUF_MULT
	)
	// The constructor can return an instance that is not initialized. Such an instance is released
	// here and never stored, so captureAudioRecord holds only usable recorders.
	if (ar.state != AudioRecord.STATE_INITIALIZED) {
		val st = ar.state
		try { ar.release() } catch (e: Exception) {}
		return "AudioRecord 初始化失败 state=$st"
	}
	captureAudioRecord = ar
	return null
}

/** 释放采集 AudioRecord（采集线程 finally）。逐段 try/catch，防 stop/release 抛异常导致泄漏。 */
fun releaseCaptureAudio() {
	// Each step has its own try, so a throwing stop still lets release run and the slot is always
	// nulled.
	try { captureAudioRecord?.stop() } catch (e: Exception) {}
	try { captureAudioRecord?.release() } catch (e: Exception) {}
	captureAudioRecord = null
}

// =====================================================================
// TTS 播报（原生 android.speech.tts.TextToSpeech）
// =====================================================================

/** 释放 TTS 音频焦点；代次递增使旧焦点监听回调失效。 */
fun releaseTtsFocus() {
	val request = ttsFocusRequest
	// The generation rises even when no request exists, so every listener built with an earlier
	// gen is out of date after any release.
	ttsFocusGeneration++
	ttsFocusRequest = null
	ttsFocusHeld = false
	if (request == null) return
	try {
		getAudioManager()?.abandonAudioFocusRequest(request)
	} catch (e: Exception) {}
}

/** TTS 申请临时音频焦点；已持有返回 true，延迟授予或失败返回 false（失败时清理焦点状态）。 */
fun acquireTtsFocus(): Boolean {
	if (ttsFocusHeld) return true
	// A request is stored but not held, meaning gain was delayed. Returning false avoids a second
	// request and stops speakTts from speaking for now.
	if (ttsFocusRequest != null) return false
	val am = getAudioManager() ?: return false
	try {
		val gen = ++ttsFocusGeneration
		val attrs = AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build()
		// The engine plays with the same media usage the focus request names. That usage maps to
		// STREAM_MUSIC, the stream boostVolume raises.
		tts?.setAudioAttributes(attrs)
		val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
			.setAudioAttributes(attrs)
			.setAcceptsDelayedFocusGain(true)
			.setWillPauseWhenDucked(true)
			.setOnAudioFocusChangeListener(
				SqTtsFocusListener(gen),
				Handler(Looper.getMainLooper())
			)
			.build()
		ttsFocusRequest = request
		// On GRANTED focus is marked held. On DELAYED the request stays stored and false is
		// returned. Any other code, or an exception, falls through to the cleanup below.
		val result = am.requestAudioFocus(request)
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			ttsFocusHeld = true
			return true
		}
		if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) return false
		console.log("[sq-wake] TTS 音频焦点申请失败 code=$result")
	} catch (e: Exception) {
		console.log("[sq-wake] TTS 音频焦点异常")
	}
	ttsSpeechText = ""
	releaseTtsFocus()
	return false
}

/**
 * Accepts only the current, non-empty utterance id, so duplicate or stale completions do nothing.
 * It releases focus and posts the volume restore.
 */
fun finishTtsSpeech(utteranceId: String?) {
	if (utteranceId == null || utteranceId != ttsUtteranceId || ttsUtteranceId.isEmpty()) return
	ttsUtteranceId = ""
	ttsSpeechText = ""
	releaseTtsFocus()
	// 播放结束后延迟恢复音量
	scheduleVolRestore()
}

/** 朗读文字（QUEUE_FLUSH：打断前一段再播新段）。
 *  懒加载：首次调用才创建 TextToSpeech 引擎。 */
fun speakTts(text: String, volMax: Boolean?) {
	// A pending assistant prompt is ended with false first, since the QUEUE_FLUSH speak below
	// would cut it off.
	finishAssistantPrompt(false)
	val ctx = UTSAndroid.getAppContext() ?: return
	try {
		// Only non-blank text becomes pending. A blank call, like the one speakAssistantPrompt
		// makes to create the engine, leaves the earlier pending text as it was.
		if (!ttsReady && text.trim().length > 0) {
			pendingTtsText = text
			pendingTtsVolMax = volMax == true
		}
		// Created once. Until ttsReady is set, every call stops at the readiness check below with
		// its text kept as pending.
		if (tts == null) {
			console.log("[sq-wake] 懒加载系统 TTS")
			tts = TextToSpeech(ctx, SqTtsInitListener())
			try {
				tts?.setOnUtteranceProgressListener(SqTtsProgressListener())
			} catch (e: Exception) {}
		}
		val ttsObj = tts ?: return
		// 引擎未就绪时只记下待播内容
		if (!ttsReady) return
		if (text.trim().length == 0) return
		// The language is set before each utterance. If the language is unavailable, the method
		// returns before any focus or volume change.
		val result = ttsObj.setLanguage(Locale.CHINA)
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			console.log("[sq-wake] TTS 中文语音不可用 code=$result")
			return
		}
		ttsSpeechText = text
		ttsSpeechVolMax = volMax == true
		// Focus comes before the boost, so a failed or delayed focus leaves the volume alone. On a
		// delayed grant, ttsSpeechText still holds this text.
		if (!acquireTtsFocus()) return
		if (volMax == true) {
			boostVolume()
		}
		// Ids run sq-voice-wake-1, -2, … and are never reused within the process.
		val id = "sq-voice-wake-" + (++ttsSequence).toString()
		ttsUtteranceId = id
		val spoken = ttsObj.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
		// A failed enqueue gets no progress callbacks, so the same id is finished here to release
		// focus and post the restore.
		if (spoken != TextToSpeech.SUCCESS) {
			console.log("[sq-wake] TTS 入队失败 code=$spoken")
			finishTtsSpeech(id)
		}
		if (spoken != TextToSpeech.SUCCESS && volBoosted) {
			// 未进入播报状态，TTS 自身不会再回调；立即走现有恢复路径。
			scheduleVolRestore()
		}
	} catch (e: Exception) {
		// Any exception resets the utterance state, gives back focus and posts the volume restore.
		console.log("[sq-wake] TTS 播报异常 ${e.message ?: ""}")
		ttsSpeechText = ""
		ttsUtteranceId = ""
		releaseTtsFocus()
		scheduleVolRestore()
	}
}

/** 停播并重置音频/音量状态。没有引擎时不隐式创建引擎。 */
fun stopTts() {
	// The id is cleared before tts.stop. Any completion callback caused by stopping the old
	// utterance then finds ttsUtteranceId empty and is ignored.
	ttsSpeechText = ""
	ttsUtteranceId = ""
	releaseTtsFocus()
	scheduleVolRestore()
	pendingTtsText = ""
	pendingTtsVolMax = false
	finishAssistantPrompt(false)
	try { tts?.stop() } catch (e: Exception) { console.log("[sq-wake] TTS 停止异常 ${e.message ?: ""}") }
}

/** 结束助手提示音：清空提示状态后把结果交给登记的回调。 */
fun finishAssistantPrompt(finished: Boolean) {
	// Clearing before invoking means a callback that registers a new prompt is not wiped out
	// afterwards.
	val cb = promptCallback
	promptCallback = null
	promptId = ""
	cb?.invoke(finished)
}

/** 有待播提示且引擎就绪时播报"请说"；失败则以 false 结束提示。 */
fun playAssistantPrompt() {
	// Without a callback or a ready engine this returns and leaves the callback registered.
	if (promptCallback == null || !ttsReady) return
	val ttsObj = tts ?: return
	try {
		val result = ttsObj.setLanguage(Locale.CHINA)
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			finishAssistantPrompt(false)
			return
		}
		// The prompt uses promptId as its utterance id. Only a failed enqueue is finished here.
		if (ttsObj.speak("请说", TextToSpeech.QUEUE_FLUSH, null, promptId) != TextToSpeech.SUCCESS) {
			finishAssistantPrompt(false)
			return
		}
	} catch (e: Exception) {
		finishAssistantPrompt(false)
	}
}

/** 播报助手提示音。正在采集或引擎无法创建时直接回调 false。 */
fun speakAssistantPrompt(callback: (Boolean) -> Unit) {
	// Also ends any earlier prompt with false and resets focus and volume.
	stopTts()
	// The microphone is in use, so the prompt is refused.
	if (capturing || captureAudioRecord != null) {
		callback(false)
		return
	}
	// A blank speakTts call only creates the engine; nothing is spoken or made pending.
	if (tts == null) {
		speakTts("", false)
	}
	if (tts == null) {
		callback(false)
		return
	}
	// Prompt ids run sq-assistant-1, -2, ….
	promptSequence++
	promptId = "sq-assistant-" + promptSequence
	promptCallback = callback
	playAssistantPrompt()
}

// =====================================================================
// 音量拉高/恢复（播报时拉高音量，完成后延迟恢复）
// =====================================================================

/** 取 AudioManager（拉高/恢复时按需取，不持久化）。ctx 异常返 null。 */
fun getAudioManager(): AudioManager? {
	val ctx = UTSAndroid.getAppContext() ?: return null
	return try {
		ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
	} catch (e: Exception) {
		null
	}
}

/** 拉高 STREAM_MUSIC 到上限，记下拉高前音量（只在首次拉高时记）供恢复用。 */
fun boostVolume() {
	try {
		val am = getAudioManager() ?: return
		// Only the first boost records prevVol. Example: volume 6 of 15 is raised to 15 with
		// prevVol 6; a second boost before restore keeps prevVol at 6, not 15.
		if (!volBoosted) prevVol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), VOL_FLAGS_NONE)
		volBoosted = true
	} catch (e: Exception) { console.log("[sq-wake] 拉高播报音量失败 ${e.message ?: ""}") }
}

/** 恢复音量（仅当确实拉高过时），重置 volBoosted。 */
fun restoreVolume() {
	if (!volBoosted) return
	try {
		val am = getAudioManager()
		am?.setStreamVolume(AudioManager.STREAM_MUSIC, prevVol, VOL_FLAGS_NONE)
	} catch (e: Exception) { console.log("[sq-wake] 恢复读报音量失败 ${e.message ?: ""}") }
	// The flag is cleared even if setStreamVolume threw, so the restore is not retried.
	volBoosted = false
}

/** 调度延迟恢复（mainHandler + volRestoreRunner，单实例）：先 removeCallbacks 再 postDelayed，重新计时。 */
fun scheduleVolRestore() {
	try {
		// The handler is bound to the main looper so the restore runs there, whatever thread
		// scheduled it.
		if (mainHandler == null) mainHandler = Handler(Looper.getMainLooper())
		if (volRestoreRunner == null) volRestoreRunner = VolRestoreRunner()
		// Example: speech ends at t=0 and a restore is posted for t=5000. Another speech ends at
		// t=3000, so the first post is removed and the restore moves to t=8000.
		mainHandler!!.removeCallbacks(volRestoreRunner!!)
		mainHandler!!.postDelayed(volRestoreRunner!!, RESTORE_DELAY.toLong())
	} catch (e: Exception) {}
}

// =====================================================================
// SOS 告警（NotificationManager 直接）
// =====================================================================

/** 息屏/锁屏下发告警：直接用 NotificationManager + Notification 原生 API，
 *  附全屏意图使锁屏下可见。 */
fun postSosAlarm(title: String, body: String) {
	val ctx = UTSAndroid.getAppContext() ?: return
	try {
		// The channel is ensured before every post; Android accepts creating an existing channel
		// id again.
		val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		ensureSosChannel(nm)
		// SDK≥34 未授予全屏通知权限时只打日志，通知按横幅展示。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !nm.canUseFullScreenIntent()) {
			console.log("[sq-wake] SOS 全屏通知权限未授予，降级为横幅告警")
		}
		val builder = Notification.Builder(ctx, SOS_CHANNEL_ID)
		builder.setContentTitle(title)
		builder.setContentText(body)
		// The app's own icon resource is used as the small icon.
		builder.setSmallIcon(ctx.getApplicationInfo().icon)
		builder.setCategory(Notification.CATEGORY_ALARM)
		builder.setAutoCancel(true)
		// Null when the app has no launch intent; the notification then has no tap or full-screen
		// action.
		val pendingIntent = buildSosPendingIntent(ctx)
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// 全屏意图（API 29+）：息屏/锁屏下点亮屏幕 + 拉起 App。依赖 USE_FULL_SCREEN_INTENT 权限。
				builder.setFullScreenIntent(pendingIntent, true)
			}
		}
		val notification = builder.build()
		// 置 FLAG_INSISTENT(4)：通知持续响直到用户处理
		notification.flags = notification.flags or Notification.FLAG_INSISTENT
		// Posting with the same id updates an alarm already shown.
		nm.notify(SOS_NOTIFY_ID, notification)
		console.log("[sq-wake] SOS 告警已发布")
	} catch (e: Exception) {
		console.log("[sq-wake] SOS 告警发布异常 ${e.message ?: ""}")
	}
}

/** 幂等注册 SOS 高重要性通知渠道（IMPORTANCE_HIGH=4，息屏下发声+横幅）。 */
fun ensureSosChannel(nm: NotificationManager) {
	try {
		// IMPORTANCE_HIGH is applied when the channel is first created; Android does not raise an
		// existing channel's importance on a later create call.
		val channel = NotificationChannel(SOS_CHANNEL_ID, "SOS 紧急告警", NotificationManager.IMPORTANCE_HIGH)
		channel.setDescription("息屏/锁屏下的紧急告警")
		channel.enableVibration(true)
		nm.createNotificationChannel(channel)
	} catch (e: Exception) {
		console.log("[sq-wake] SOS 渠道创建异常 ${e.message ?: ""}")
	}
}

/** SOS 通知点击意图：拉起 App（取 launcher intent，PendingIntent IMMUTABLE）。 */
fun buildSosPendingIntent(context: Context): PendingIntent? {
	return try {
		// Null when the package has no launcher activity; the elvis operator returns null from the
		// whole function.
		val launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
			?: return null
		// The intent is started from an application context, not an activity, so it needs
		// NEW_TASK.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		PendingIntent.getActivity(context, SOS_REQ_CODE, launch, PendingIntent.FLAG_IMMUTABLE)
	} catch (e: Exception) {
		console.log("[sq-wake] SOS 启动意图构建异常 ${e.message ?: ""}")
		null
	}
}

// =====================================================================
// 发短信
// =====================================================================

/**
 * 发短信。原生层不实现发短信，逐号回调 false。
 */
fun sendSms(
	phones: UTSArray<String>,
	@Suppress("UNUSED_PARAMETER") body: String,
	callback: (String, Boolean) -> Unit
) {
	// One false callback per entry, repeated numbers included. An empty array produces no
	// callbacks.
	for (phone in phones) {
		callback(phone, false)
	}
}

// =====================================================================
// JS 调用入口（UTSCallback 首次使用时缓存为 fnJS）
// =====================================================================

@Suppress("UNCHECKED_CAST")
fun speakAssistantPromptByJs(callback: UTSCallback) {
	// The wrapper lambda is made once per UTSCallback and cached in fnJS, so repeat calls with the
	// same callback pass the same function object.
	if (callback.fnJS == null) {
		callback.fnJS = fun(finished: Boolean) { callback.invoke(finished) }
	}
	speakAssistantPrompt(callback.fnJS as (Boolean) -> Unit)
}

fun hasMicPermissionByJs(): Boolean = hasMicPermission()

@Suppress("UNCHECKED_CAST")
fun requestMicPermissionByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(granted: Boolean) { callback.invoke(granted) }
	}
	requestMicPermission(callback.fnJS as (Boolean) -> Unit)
}

@Suppress("UNCHECKED_CAST")
fun startTencentAsrByJs(
	options: SqAsrOptionsJSONObject,
	onEvent: UTSCallback,
	onText: UTSCallback
) {
	// Fields are copied by position, so their order must match the SqAsrOptions constructor.
	val asrOpts = SqAsrOptions(
		options.appId,
		options.secretId,
		options.secretKey,
		options.token,
		options.engineModel,
		options.hotwordId,
		options.vadSilenceTime
	)
	if (onEvent.fnJS == null) {
		onEvent.fnJS = fun(event: SqAsrEvent) { onEvent.invoke(event) }
	}
	if (onText.fnJS == null) {
		onText.fnJS = fun(item: SqAsrText) { onText.invoke(item) }
	}
	startTencentAsr(asrOpts, onEvent.fnJS as (SqAsrEvent) -> Unit, onText.fnJS as (SqAsrText) -> Unit)
}

/**
 * Thin forwarders; each has the same behaviour as its target.
 */
fun stopTencentAsrByJs() = stopTencentAsr()
fun speakTtsByJs(text: String, volMax: Boolean?) = speakTts(text, volMax)
fun stopTtsByJs() = stopTts()
fun postSosAlarmByJs(title: String, body: String) = postSosAlarm(title, body)

@Suppress("UNCHECKED_CAST")
fun sendSmsByJs(phones: UTSArray<String>, body: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun(phone: String, ok: Boolean) { callback.invoke(phone, ok) }
	}
	sendSms(phones, body, callback.fnJS as (String, Boolean) -> Unit)
}
