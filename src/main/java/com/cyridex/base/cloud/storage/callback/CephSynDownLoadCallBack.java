/*
 * Streams one Ceph object range over a Netty HTTP channel as a chain of read steps. setCloudName
 * and setSeekIndex must come before setCluster, which opens the IO context and sizes the range
 * from the object's stat when size is 0. Each read sends one chunk from offset
 * seekIndex+totalRead. The next read is queued through CloudManger only from that chunk's write
 * listener, either at once or as a delayed callback when doRate throttles. The IO context is
 * destroyed on completion, on channel inactivity or on a failed write.
 */
package com.cyridex.base.cloud.storage.callback;

import com.ceph.rados.IoCTX;
import com.ceph.rados.Rados;
import com.ceph.rados.exceptions.RadosException;
import com.ceph.rados.jna.RadosObjectInfo;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.CloudManger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Ceph存储同步下载
 * Streams a Ceph object in 64 KB chunks; each read sends one chunk, and the next read is
 * queued only from that chunk's write-completion listener.
 */
public class CephSynDownLoadCallBack implements SynDownLoadCallBack {

	private static Logger logger = Logger.getLogger(CephSynDownLoadCallBack.class);
	private Rados cluster = null;
	private IoCTX ioCtx = null;
	private Channel channel;
	private long size = 0;
	private long totalRead = 0;
	private byte[] buffer = null;
	/**
	 * Sets both the buffer length and the most bytes one read step can fetch.
	 */
	private int byteSize = 64 * 1024;
	private String cloudName = null;
	private int seekIndex = 0;
	/**
	 * Kept as a field because the write listener reads it after read returns, to add the chunk's
	 * length to windowBytes.
	 */
	private int retCnt = 0;

	private int doRate = -1; // -1 表示不限速，否则为限速值(KB/s)
	private long startTime = 0L;
	private long windowBytes = 0; // 当前限速周期内累计发送的字节数

	public CephSynDownLoadCallBack(Channel channel, long size) {
		this.channel = channel;
		this.size = size;
		buffer = new byte[byteSize];
	}

	public CephSynDownLoadCallBack(Channel channel, long size, int doRate) {
		this.channel = channel;
		this.size = size;
		this.doRate = doRate;
		buffer = new byte[byteSize];
	}

	public CephSynDownLoadCallBack(Channel channel) {
		this.channel = channel;
		buffer = new byte[byteSize];
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public Rados getCluster() {
		return cluster;
	}

	public int getSeekIndex() {
		return seekIndex;
	}

	public void setSeekIndex(int seekIndex) {
		this.seekIndex = seekIndex;
	}

	public CephSynDownLoadCallBack getSelf(){
		return this;
	}

	public void setCluster(Rados cluster) throws CloudException {
		this.cluster = cluster;
		try {
			ioCtx = cluster.ioCtxCreate("pool");
			RadosObjectInfo objectinfo = ioCtx.stat(cloudName);

			// A size of 0 means the rest of the object after seekIndex, so seekIndex is set first.
			if (size == 0)
				size = objectinfo.getSize() - seekIndex;
		} catch (RadosException e) {
			if (ioCtx != null)
				cluster.ioCtxDestroy(ioCtx);
			throw new CloudException("stat file error, fileName=" + cloudName, e);
		}
	}

	@Override
	public void read() throws CloudException {


		// A new rate window starts on the first read after windowBytes is reset to 0.
		if(windowBytes == 0 && doRate!= -1 ){
			startTime = System.currentTimeMillis();
		}

		// The range is done once totalRead reaches size. This is also hit at once when size stayed
		// 0, so only the empty last content is sent.
		if (size - totalRead <= 0) {
			channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
			logger.info(channel.remoteAddress().toString() + " downloadByCallBack file success,filename=" + cloudName + " " + seekIndex + "-" + (size));
			if (ioCtx != null)
				cluster.ioCtxDestroy(ioCtx);
			return;
		}

		// The client is gone, so the IO context is released with no last content and no further
		// read queued.
		if (!channel.isActive()) {
			if (ioCtx != null)
				cluster.ioCtxDestroy(ioCtx);
			return;
		}

		try {
			// Reads at seekIndex plus bytes already sent. With seekIndex 1000 and two full chunks
			// sent, the read starts at 132072.
			retCnt = ioCtx.read(cloudName, buffer.length, totalRead + seekIndex, buffer);
			if (retCnt < 0) {
				channel.close();
				cluster.ioCtxDestroy(ioCtx);
				throw new CloudException("read file error, fileName=");
			} else if (retCnt == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				CloudManger.addCallbackJob(getSelf());
			} else {
				// Trims the chunk to the requested range. With size 100000 and totalRead 65536, a
				// full 65536-byte read sends only 34464.
				if(size - totalRead < retCnt){
					retCnt = (int) (size - totalRead);
				}
				totalRead += retCnt;
				ByteBuf byteBuf = Unpooled.buffer();
				byteBuf.writeBytes(buffer, 0, retCnt);
				DefaultHttpContent content = new DefaultHttpContent(byteBuf);
				ChannelFuture channelFuture = channel.writeAndFlush(content);
				channelFuture.addListener(new GenericFutureListener() {
					@Override
					public void operationComplete(Future future) throws Exception {
						// Continues unless the write failed with an IOException cause. Other
						// failures still queue the next read.
						if (future.isSuccess() || future.cause() == null || !(future.cause() instanceof IOException)) {
							if(doRate == -1){
								CloudManger.addCallbackJob(getSelf());
							}else{
								windowBytes += retCnt;

								// The window closes after doRate*1024 bytes. At doRate 100 that is
								// 102400, so two 64 KB chunks (131072) close it.
								if(windowBytes >= (doRate*1024)){ // 累计数据达到限速阈值，按耗时决定立即继续或延迟继续
									long curTime = System.currentTimeMillis();
									long time = curTime - startTime;
									// minTime is how long the window's bytes should take at
									// doRate. For 131072 bytes at 100 KB/s: 131072/1024/100*1000 =
									// 1280 ms.
									long minTime = (long)(windowBytes / 1024f / doRate * 1000f);
									if(time > minTime){
										windowBytes = 0;
										CloudManger.addCallbackJob(getSelf());
									}else{
										windowBytes = 0;
										// Sent too fast, so the next read waits out the rest. With
										// 500 ms elapsed of 1280, it is due 780 ms from now.
										CloudManger.allocateDelayCallback(curTime + (minTime-time) ,getSelf());
									}
								}else{
									CloudManger.addCallbackJob(getSelf());
								}
							}
						}else {

							// Warns only when the range was not finished before the write failed.
							if ((size - totalRead) > 0)
								logger.warn(channel.remoteAddress().toString() + " downloadByCallBack file ,filename=" + cloudName + " " + seekIndex + "-" + (size) + " readInedx:" + totalRead);
							channel.close();
							if (ioCtx != null)
								cluster.ioCtxDestroy(ioCtx);
						}

					}
				});
			}
		} catch (RadosException e1) {
			// no further read is queued, so the channel and the IO context end here
			e1.printStackTrace();
			channel.close();
			cluster.ioCtxDestroy(ioCtx);
		}

	}

	@Override
	protected CephSynDownLoadCallBack clone() throws CloneNotSupportedException {
		return (CephSynDownLoadCallBack) super.clone();
	}

}
