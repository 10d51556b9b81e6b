package uts.sdk.modules.chatSse

import android.os.Looper

import com.meldarix.stub.ChatServer

import io.dcloud.uts.UTSCallback

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatSseTest {
  private val server = ChatServer()
  private val events = ArrayList<SseEvent>()
  private val listener = UTSCallback { args -> events.add(args[0] as SseEvent) }

  @After
  fun tearDown() {
    offChatSseByJs()
    server.close()
  }

  private fun params(url: String, body: String, headers: String? = null, method: String? = null): SseStartParamsJSONObject {
    val p = SseStartParamsJSONObject()
    p.url = url
    p.body = body
    p.headers = headers
    p.method = method
    return p
  }

  private fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun types() = events.map { it.type }.distinct()

  @Test
  fun streamsChunksThenSuccess() {
    onChatSseByJs(listener)
    startSseByJs(params(server.url, "{\"q\": \"你好 world\"}", "Accept\ttext/event-stream"))
    waitFor { events.any { it.type != "chunk" } }
    assertEquals(listOf("chunk", "success"), types())
    assertEquals("success", events.last().type)
    val text = events.filter { it.type == "chunk" }.joinToString("") { it.data!! }
    assertEquals("data: {\"q\":\n\ndata: \"你好\n\ndata: world\"}\n\n", text)
  }

  @Test
  fun errorStatusGivesFailWithCode() {
    onChatSseByJs(listener)
    startSseByJs(params(server.url, ""))
    waitFor { events.isNotEmpty() }
    assertEquals(1, events.size)
    assertEquals("fail", events[0].type)
    assertEquals(400, events[0].errCode)
  }

  @Test
  fun abortStopsEvents() {
    val slow = ChatServer(200)
    onChatSseByJs(listener)
    val task = startSseByJs(params(slow.url, "one two three four five six"))
    waitFor { events.isNotEmpty() }
    task.abort()
    val seen = events.size
    Thread.sleep(600)
    waitFor { false }
    slow.close()
    assertEquals(seen, events.size)
    assertEquals(listOf("chunk"), types())
  }

  @Test
  fun headersAndMethodRules() {
    onChatSseByJs(listener)
    // a line without a tab is skipped, so the default JSON content type stays
    startSseByJs(params(server.url, "a", "Content-Type text/plain\n\tx"))
    waitFor { events.any { it.type != "chunk" } }
    assertEquals("success", events.last().type)
    events.clear()
    startSseByJs(params(server.url, "a", "Content-Type\ttext/plain"))
    waitFor { events.isNotEmpty() }
    assertEquals(415, events[0].errCode)
    events.clear()
    // GET sends no body
    startSseByJs(params(server.url, "a", null, "get"))
    waitFor { events.isNotEmpty() }
    assertEquals(400, events[0].errCode)
  }

  @Test
  fun networkErrorGivesMinusOne() {
    val closed = ChatServer()
    val url = closed.url
    closed.close()
    onChatSseByJs(listener)
    startSseByJs(params(url, "a"))
    waitFor { events.isNotEmpty() }
    assertEquals("fail", events[0].type)
    assertEquals(-1, events[0].errCode)
  }

  @Test
  fun replacedOrRemovedListenerGetsNothing() {
    val other = ArrayList<Any?>()
    onChatSseByJs(UTSCallback { args -> other.add(args[0]) })
    onChatSseByJs(listener)
    startSseByJs(params(server.url, "a"))
    waitFor { events.any { it.type == "success" } }
    assertTrue(other.isEmpty())
    offChatSseByJs()
    events.clear()
    startSseByJs(params(server.url, "b"))
    Thread.sleep(300)
    waitFor { false }
    assertTrue(events.isEmpty())
  }

  @Test
  fun idsCountUpWithoutFraction() {
    val first = nextId()
    val second = nextId()
    assertTrue(first, Regex("sse_\\d+_\\d+").matches(first))
    assertEquals(first.substringAfterLast('_').toInt() + 1, second.substringAfterLast('_').toInt())
  }
}
