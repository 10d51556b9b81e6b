// Stand-in for Tencent's realtime speech recognition service (not reachable here; recognising
// speech is out of scope). A loopback WebSocket server speaking the protocol the SDK uses: the
// handshake answers code 0 with the request's voice_id, or an error code when the request is
// unusable (engine_model_type not a 16k model). It recognises no words: each stretch of sound
// between silences of vad_silence_time ms becomes one sentence whose text tells its length.
package com.meldarix.stub

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler

import org.json.JSONObject

import java.net.InetSocketAddress

class AsrServer : AutoCloseable {
	private val group = NioEventLoopGroup(1)
	private val channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
		.childHandler(object : ChannelInitializer<SocketChannel>() {
			override fun initChannel(ch: SocketChannel) {
				ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(65536),
					WebSocketServerProtocolHandler("/asr/v2", null, false, 1 shl 20, false, true), Session())
			}
		}).bind("127.0.0.1", 0).sync().channel()

	/** The value for AsrConstant.DEFAULT_RT_REQ_URL. */
	val url: String
		get() = "ws://127.0.0.1:" + (channel.localAddress() as InetSocketAddress).port + "/asr/v2/"

	override fun close() {
		channel.close().sync()
		group.shutdownGracefully(0, 100, java.util.concurrent.TimeUnit.MILLISECONDS)
	}

	/** One recognition session: a 100 ms frame is sound when its RMS passes SOUND_RMS. */
	private class Session : SimpleChannelInboundHandler<WebSocketFrame>() {
		var voiceId = ""
		var silenceLimitMs = 800
		var pending = ByteArray(0)
		var index = -1
		var soundMs = 0
		var silenceMs = 0
		var inSentence = false

		override fun userEventTriggered(ctx: ChannelHandlerContext, event: Any) {
			if (event !is WebSocketServerProtocolHandler.HandshakeComplete) return super.userEventTriggered(ctx, event)
			val query = QueryStringDecoder(event.requestUri()).parameters()
			voiceId = query["voice_id"]?.firstOrNull() ?: ""
			silenceLimitMs = query["vad_silence_time"]?.firstOrNull()?.toIntOrNull() ?: 800
			val model = query["engine_model_type"]?.firstOrNull() ?: ""
			if (!model.startsWith("16k")) {
				ctx.writeAndFlush(TextWebSocketFrame(message(4002, "engine_model_type " + model + " is not a 16k model").toString()))
					.addListener(ChannelFutureListener.CLOSE)
				return
			}
			send(ctx, message(0, "success"))
		}

		override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
			if (frame is BinaryWebSocketFrame) {
				pending += bytes(frame.content())
				while (pending.size >= FRAME_BYTES) {
					onFrame(ctx, pending.copyOfRange(0, FRAME_BYTES))
					pending = pending.copyOfRange(FRAME_BYTES, pending.size)
				}
			} else if (frame is TextWebSocketFrame && JSONObject(frame.text()).optString("type") == "end") {
				if (inSentence) endSentence(ctx)
				send(ctx, message(0, "success").put("final", 1))
			}
		}

		private fun onFrame(ctx: ChannelHandlerContext, frame: ByteArray) {
			var sum = 0.0
			for (i in frame.indices step 2) {
				val sample = (frame[i].toInt() and 0xff) or (frame[i + 1].toInt() shl 8)
				sum += sample.toDouble() * sample
			}
			val loud = Math.sqrt(sum / (frame.size / 2)) > SOUND_RMS
			if (loud) {
				if (!inSentence) {
					inSentence = true
					index++
					soundMs = 0
					send(ctx, result(0, "声音"))
				}
				soundMs += 100 + silenceMs
				silenceMs = 0
				send(ctx, result(1, "声音" + soundMs + "毫秒"))
			} else if (inSentence) {
				silenceMs += 100
				if (silenceMs >= silenceLimitMs) endSentence(ctx)
			}
		}

		private fun endSentence(ctx: ChannelHandlerContext) {
			inSentence = false
			silenceMs = 0
			send(ctx, result(2, "一段" + soundMs + "毫秒的声音"))
		}

		private fun message(code: Int, text: String) =
			JSONObject().put("code", code).put("message", text).put("voice_id", voiceId).put("final", 0)

		private fun result(sliceType: Int, text: String) = message(0, "success").put("result",
			JSONObject().put("slice_type", sliceType).put("index", index).put("voice_text_str", text))

		private fun send(ctx: ChannelHandlerContext, json: JSONObject) {
			ctx.writeAndFlush(TextWebSocketFrame(json.toString()))
		}

		private fun bytes(buf: ByteBuf): ByteArray {
			val out = ByteArray(buf.readableBytes())
			buf.readBytes(out)
			return out
		}
	}

	companion object {
		const val FRAME_BYTES = 3200
		const val SOUND_RMS = 500.0
	}
}
