package com.cyridex.base.cloud.storage.callback;

import com.cyridex.base.cloud.storage.CloudException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 输入流同步下载
 * Streams an InputStream in 10 KB chunks until the stream ends, with no size limit or rate
 * limit.
 */
public class InputstreamSynDownLoadCallBack implements SynDownLoadCallBack {
	
	private static Logger logger = Logger.getLogger(InputstreamSynDownLoadCallBack.class);
	private InputStream inputStream;
	private byte[] buffer = new byte[1024*10];
	private String cloudName = null;
	private Channel channel;
	
	public InputstreamSynDownLoadCallBack(Channel channel) {
		this.channel = channel;
	}
	
	public String getCloudName() {
		return cloudName;
	}
	
	
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}
	
	
	
	@Override
	public void read() throws CloudException {
		
		int retCnt = 0;
		try {
			
			// Only -1 ends the stream; a read of 0 bytes still sends an empty chunk and continues.
			if((retCnt = inputStream.read(buffer, 0, buffer.length)) != -1){
				ByteBuf byteBuf = Unpooled.buffer();
				byteBuf.writeBytes(buffer , 0,retCnt);
				DefaultHttpContent content = new DefaultHttpContent(byteBuf);
				ChannelFuture channelFuture = channel.writeAndFlush(content);
				channelFuture.addListener(new GenericFutureListener() {
					@Override
					public void operationComplete(Future future) throws Exception {
						// The next chunk is read from the write-completion listener, so there is one
						// write in flight at a time. A failed write ends the download.
						if (future.isSuccess()) {
							read();
						} else {
							try {inputStream.close(); } catch (Exception e2) {}
							channel.close();
						}
					}
				});
			}else {
				// End of stream: sends the final empty HTTP content, then closes the stream.
				channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
				logger.info("downloadByCallBack file success,filename="+cloudName);
				if (inputStream != null)
					try {inputStream.close(); } catch (Exception e2) {}
			}

		} catch (IOException e) {
			// the stream failed: the response cannot be completed, so the channel is closed
			logger.error("downloadByCallBack file error,filename=" + cloudName, e);
			try {inputStream.close(); } catch (Exception e2) {}
			channel.close();
		}

	}

}
