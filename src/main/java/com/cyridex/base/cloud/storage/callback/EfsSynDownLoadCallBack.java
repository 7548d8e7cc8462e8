/*
 * Streams an EFS file over a Netty HTTP channel, one chunk per read step. setSeekIndex must come
 * before setFile, which sets size from the file's total size when size is 0. Reads go on from the
 * file handle's current position, since no offset is passed. seekIndex only shapes size and log
 * text here. The next read is queued only from the previous chunk's write listener, at once or
 * delayed by the doRate window. The file is closed on completion, channel inactivity, read failure
 * or a failed write.
 */
package com.cyridex.base.cloud.storage.callback;

import com.dahuatech.efs.File;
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
 *EFS存储同步下载
 * Streams an EFS file in 64 KB chunks; each next read is queued only after the previous
 * chunk's write completes.
 */
public class EfsSynDownLoadCallBack implements SynDownLoadCallBack {
	private static Logger logger = Logger.getLogger(EfsSynDownLoadCallBack.class);
	private File file;
	private Channel channel;
	private long size = 0;
	private long totalRead = 0;
	private byte[] buffer = null;
	private String cloudName = null;
	private int seekIndex = 0;
	private int retCnt = 0;


	/**
	 * Length of the buffer, and so the largest chunk a single read step can send.
	 */
	private int byteSize = 64 * 1024;

	private int doRate = -1; // -1 表示不限速，否则为限速值(KB/s)
	private long startTime = 0L;
	private long windowBytes = 0; // 当前限速周期内累计发送的字节数

	public EfsSynDownLoadCallBack(Channel channel, long size) {
		this.channel = channel;
		this.size = size;
		buffer = new byte[byteSize];
	}

	public EfsSynDownLoadCallBack(Channel channel, long size, int doRate) {
		this.channel = channel;
		this.size = size;
		this.doRate = doRate;
		buffer = new byte[byteSize];
	}

	public EfsSynDownLoadCallBack(Channel channel) {
		this.channel = channel;
		buffer = new byte[byteSize];
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public File getFile() {
		return file;
	}

	public int getSeekIndex() {
		return seekIndex;
	}

	public void setSeekIndex(int seekIndex) {
		this.seekIndex = seekIndex;
	}

	public void setFile(File file) {
		this.file = file;

		// A size of 0 means the rest of the file after seekIndex, so seekIndex is set first.
		if (size == 0)
			size = file.getFileStat().totalSize - seekIndex;
	}

	public EfsSynDownLoadCallBack getSelf(){
		return this;
	}

	@Override
	public void read() throws CloudException {


		// Marks the start of a new rate window when none is being counted.
		if(windowBytes == 0 && doRate!= -1 ){
			startTime = System.currentTimeMillis();
		}

		// Range finished, or size never set: send the empty last content and close the file,
		// ignoring close errors.
		if (size - totalRead <= 0) {
			channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
			logger.info(channel.remoteAddress().toString() + "-- downloadByCallBack file success,filename=" + cloudName);
			if (file != null)
				try {
					file.close();
				} catch (Exception e2) {
				}

			return;
		}

		// Client gone: close the file and stop without sending last content.
		if (!channel.isActive()) {
			if (file != null)
				try {
					file.close();
				} catch (Exception e2) {
				}

			return;
		}

		// Up to 64 KB from the handle's current position. A negative count closes both file and
		// channel and throws.
		retCnt = file.read(buffer, buffer.length);
		if (retCnt < 0) {
			file.close();
			channel.close();
			throw new CloudException("read file error, fileName=");
		} else if (retCnt == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			CloudManger.addCallbackJob(getSelf());
		} else {
			// Trims the last chunk to the range. With 10000 bytes left and 65536 read, only 10000
			// are sent.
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
					// Only a failure caused by an IOException stops the chain. Success or any
					// other cause queues the next read.
					if (future.isSuccess() || future.cause() == null || !(future.cause() instanceof IOException)) {
						if(doRate == -1){
							CloudManger.addCallbackJob(getSelf());
						}else{
							windowBytes += retCnt;

							// At doRate 50, one 64 KB chunk (65536) already passes the 51200-byte
							// threshold.
							if(windowBytes >= (doRate*1024)){ // 累计数据达到限速阈值，按耗时决定立即继续或延迟继续
								long curTime = System.currentTimeMillis();
								long time = curTime - startTime;
								// For 65536 bytes at 50 KB/s: 65536/1024/50*1000 = 1280 ms.
								long minTime = (long)(windowBytes / 1024f / doRate * 1000f);
								if(time > minTime){
									windowBytes = 0;
									CloudManger.addCallbackJob(getSelf());
								}else{
									windowBytes = 0;
									// Delays the next read by the time left. After 300 ms elapsed,
									// it is due 980 ms from now.
									CloudManger.allocateDelayCallback(curTime + (minTime-time) ,getSelf());
								}
							}else{
								CloudManger.addCallbackJob(getSelf());
							}
						}
					}else {
						// Warns only when bytes of the range remain unsent.
						if ((size - totalRead) > 0)
							logger.warn(channel.remoteAddress().toString() + " downloadByCallBack file ,filename=" + cloudName + " " + seekIndex + "-" + (size) + " readInedx:" + totalRead);

						if (file != null) {
							try {
								file.close();
							} catch (Exception e) {
							}
						}

						channel.close();
					}

				}
			});

		}

	}
}
