/*
 * Relays FastDFS download data blocks to a Netty HTTP channel as response content chunks. Each
 * recv copies the block into a new buffer, writes it and then blocks the calling thread on a queue
 * until the write's listener signals completion, so one chunk at most is outstanding per callback.
 * totalRead counts the bytes sent so far.
 */
package com.cyridex.base.cloud.storage.callback;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public class AsynDownloadCallBack implements DownloadCallback {

	private static Logger logger = Logger.getLogger(AsynDownloadCallBack.class);

	private Channel channel;
	private int totalRead = 0;
	private long fileSize = 0;

	private LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();

	public AsynDownloadCallBack(Channel channel) {
		this.channel = channel;
	}

	public AsynDownloadCallBack(Channel channel, long fileSize) {
		this.channel = channel;
		this.fileSize = fileSize;
	}

	@Override
	public int recv(long size, byte[] data, int bytes) {
		// When a given fileSize has been sent, this call only ends the HTTP response and returns 0.
		if (fileSize > 0 && fileSize - totalRead == 0) {
			channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
			return 0;
		}

		// A closed client returns -1 so the download stops, and nothing more is written.
		if (!channel.isActive()) return -1;
		ByteBuf byteBuf = Unpooled.buffer();
		byteBuf.writeBytes(data, 0, bytes);
		totalRead += bytes;
		DefaultHttpContent content = new DefaultHttpContent(byteBuf);
		ChannelFuture channelFuture = channel.writeAndFlush(content);
		channelFuture.addListener(new GenericFutureListener() {
			@Override
			public void operationComplete(Future future) throws Exception {
				// The signal is added whether the write succeeded or failed, so the waiting thread
				// is always released once the write completes.
				queue.add(0);
			}
		});

		try {
			// Blocks until the listener fires. An interrupt skips the wait and still returns 0.
			queue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

}
