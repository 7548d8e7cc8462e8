package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

/**
 * Collects the HTTP content the download callbacks write to a channel, from any thread.
 */
public class ChannelSink extends ChannelOutboundHandlerAdapter {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final CountDownLatch last = new CountDownLatch(1);
	public final EmbeddedChannel channel = new EmbeddedChannel(this);

	@Override
	public synchronized void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
		if (msg instanceof HttpContent) {
			ByteBuf content = ((HttpContent) msg).content();
			byte[] data = new byte[content.readableBytes()];
			content.getBytes(content.readerIndex(), data);
			bytes.write(data, 0, data.length);
		}
		if (msg instanceof LastHttpContent) {
			last.countDown();
		}
		ReferenceCountUtil.release(msg);
		promise.setSuccess();
	}

	/** What was written so far. */
	public synchronized byte[] bytes() {
		return bytes.toByteArray();
	}

	/** Whether the last content was written. */
	public boolean ended() {
		return last.getCount() == 0;
	}

	/** Waits for the last content, then gives all that was written. */
	public byte[] awaitLast() throws InterruptedException {
		assertTrue("no last http content", last.await(60, TimeUnit.SECONDS));
		return bytes();
	}
}
