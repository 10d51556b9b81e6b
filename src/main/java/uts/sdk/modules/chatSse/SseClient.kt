/*
 * Runs each request on its own background thread with HttpURLConnection, streams the response body
 * as raw text, and posts every callback to the main thread. The worker and abort share two maps
 * keyed by request id, one holding the live connection and one holding a cancel flag. abort sets
 * the flag and disconnects, which stops the read loop. Every posted callback rechecks the flag, so
 * nothing is delivered after cancellation, and the worker's finally removes both entries.
 */
package uts.sdk.modules.chatSse

import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/** Android HttpURLConnection SSE 客户端（支持：POST/GET + headers + body + abort） */
object SseClient {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val conns = ConcurrentHashMap<String, HttpURLConnection>()
  private val cancelFlags = ConcurrentHashMap<String, AtomicBoolean>()

  /** 发起请求（用途：流式读取 body 持续输出） */
  @JvmStatic
  fun start(
    requestId: String,
    url: String,
    method: String,
    headersText: String,
    body: String,
    onChunk: (String) -> Unit,
    onSuccess: () -> Unit,
    onFail: (errCode: Int, errMsg: String) -> Unit
  ) {
    // Cancels any earlier request with the same id before registering the new flag.
    abort(requestId)
    val cancel = AtomicBoolean(false)
    cancelFlags[requestId] = cancel

    Thread(Runnable {
      var conn: HttpURLConnection? = null
      try {
        val m = method.uppercase(Locale.ROOT)
        val c = URL(url).openConnection() as HttpURLConnection

        c.requestMethod = m
        c.connectTimeout = 30000
        // A read timeout of 0 means no limit, so a long idle stream is never cut off, and abort is
        // the only way to stop a stalled read.
        c.readTimeout = 0
        c.doInput = true
        c.useCaches = false
        c.instanceFollowRedirects = true
        conn = c
        // The connection is stored only after opening, so an abort before this point sets the flag
        // but finds no connection to disconnect.
        conns[requestId] = c

        val headerPairs = parseHeaders(headersText)
        for (p in headerPairs) {
          try { c.setRequestProperty(p.first, p.second) } catch (_: Exception) {}
        }

        // A body is sent only for methods other than GET and HEAD, and Content-Type defaults to
        // JSON unless the caller's headers set one.
        if (m != "GET" && m != "HEAD") {
          c.doOutput = true
          val bytes = body.toByteArray(Charset.forName("UTF-8"))
          c.setRequestProperty("Content-Length", bytes.size.toString())
          if (c.getRequestProperty("Content-Type") == null) {
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
          }
          c.outputStream.use { os ->
            os.write(bytes)
            os.flush()
          }
        }

        // Reading responseCode sends the request and blocks until the status arrives.
        val code = c.responseCode
        if (cancel.get()) return@Runnable
        if (code < 200 || code >= 300) {
          val msg = "流式请求失败(" + code.toString() + ")"
          mainHandler.post { if (!cancel.get()) onFail(code, msg) }
          return@Runnable
        }

        val ins: InputStream = BufferedInputStream(c.inputStream, 8192)
        val reader = InputStreamReader(ins, Charset.forName("UTF-8"))
        val buf = CharArray(2048)
        while (true) {
          if (cancel.get()) break
          val n = reader.read(buf)
          if (n < 0) break
          if (n == 0) continue
          // Text is passed on exactly as read, up to 2048 chars per chunk, with no SSE line
          // parsing, so one event can span several chunks.
          val s = String(buf, 0, n)
          if (s.length > 0) {
            mainHandler.post { if (!cancel.get()) onChunk(s) }
          }
        }
        try { reader.close() } catch (_: Exception) {}
        mainHandler.post { if (!cancel.get()) onSuccess() }
      } catch (e: Exception) {
        if (cancel.get()) {
          mainHandler.post { if (!cancel.get()) onSuccess() }
        } else {
          val msg = e.message ?: "网络错误"
          mainHandler.post { if (!cancel.get()) onFail(-1, msg) }
        }
      } finally {
        try { conn?.disconnect() } catch (_: Exception) {}
        conns.remove(requestId)
        cancelFlags.remove(requestId)
      }
    }).start()
  }

  /** 中断请求（用途：断开连接+标记取消） */
  @JvmStatic
  fun abort(requestId: String) {
    val cancel = cancelFlags[requestId]
    if (cancel != null) cancel.set(true)
    val c = conns.remove(requestId) ?: return
    try { c.disconnect() } catch (_: Exception) {}
  }

  /** 解析 headers 文本（格式：K\tV\nK2\tV2） */
  private fun parseHeaders(text: String): List<Pair<String, String>> {
    if (text.length == 0) return listOf()
    val lines = text.split("\n")
    val out = ArrayList<Pair<String, String>>()
    for (ln in lines) {
      val idx = ln.indexOf('\t')
      // Lines with no tab, or with the tab first (an empty key), are skipped; for example,
      // "Accept\ttext/event-stream" yields the pair (Accept, text/event-stream).
      if (idx <= 0) continue
      val k = ln.substring(0, idx).trim()
      val v = ln.substring(idx + 1).trim()
      if (k.length > 0) out.add(k to v)
    }
    return out
  }
}
