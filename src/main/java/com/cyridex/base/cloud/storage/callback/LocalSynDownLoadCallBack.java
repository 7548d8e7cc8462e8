/*
 * Streams a local file to a Netty channel as HTTP content chunks of at most 65536 bytes, one chunk
 * per read() call. Each write's completion listener decides what happens next: on success the
 * callback passes itself to CloudManger again, either at once or, when a rate is set, after a
 * delay computed from the bytes sent in the current window. The fields size, totalRead, retCnt,
 * windowBytes and startTime carry progress between calls, so read() must not run again until the
 * previous write's listener has fired. The stream ends with an empty last-content message once
 * size bytes are sent.
 */
package com.cyridex.base.cloud.storage.callback;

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

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class LocalSynDownLoadCallBack implements SynDownLoadCallBack {
  
  private static Logger logger = Logger.getLogger(LocalSynDownLoadCallBack.class);
  
  private Channel channel;
  /**
   * Number of bytes to send; zero means setFile() takes it from the stream's available() count.
   */
  private long size = 0;
  private long totalRead = 0;
  private FileInputStream file = null;
  private byte[] buffer = null;
  private int byteSize = 65536;
  private String cloudName = null;
  private int seekIndex = 0;
  private int retCnt = 0;  
  /**
   * Rate limit in KB per second; -1 turns throttling off.
   */
  private int doRate = -1;  
  private long startTime = 0;  
  /**
   * Bytes sent since the current rate window started; zero marks the start of a new window.
   */
  private long windowBytes = 0; 
  
  public LocalSynDownLoadCallBack(Channel channel) {
    this.channel = channel;
    this.buffer = new byte[byteSize];
  }
  
  public LocalSynDownLoadCallBack getSelf() {
    return this;
  }
  
  public LocalSynDownLoadCallBack(Channel channel,long size) {
    this.channel = channel;
    this.size = size;
    this.buffer = new byte[byteSize];
  
  }
  
  public LocalSynDownLoadCallBack(Channel channel,long size,int doRate) {
    this.channel = channel;
    this.size = size;
    this.doRate = doRate;
    this.buffer = new byte[byteSize];
  
  }
  
  public FileInputStream getFile() {
    return file;
  }

  /**
   * Set size before calling this when the range to send is not the whole stream.
   */
  public void setFile(FileInputStream file) {
    this.file = file;
    if(size == 0) {
      try {
        size = file.available();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public int getSeekIndex() {
    return seekIndex;
  }

  public void setSeekIndex(int index) {
    this.seekIndex = index;
  }

  public String getCloudName() {
	    return cloudName;
	}

  public void setCloudName(String cloudName) {
	    this.cloudName = cloudName;
	}

  
  
  
  @Override
  public void read() throws CloudException {
    // A new window starts here, so startTime measures how long the window's bytes took to send.
    if(windowBytes == 0 &&  doRate != -1) {
      startTime = System.currentTimeMillis();
    }
    
    
    if(size - totalRead <= 0) {
      channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
      logger.info(channel.remoteAddress().toString() + " downloadByCallBack file success,filename=" + cloudName + " "+ seekIndex + "-" + size);
      if (file != null) {
        try {
          file.close();
        } catch (Exception e) {
        }
      }
      return;
    } else if (!channel.isActive()) {
      if (file != null) {
        try {
          file.close();
        } catch (Exception e) {
        }
      }
      return;
    }
    try {
      retCnt = file.read(buffer);
    } catch (IOException e) {
      throw new CloudException("downloadByCallBack file error",e);
    }
    if (retCnt >= 0) {
      // Bytes read past size are dropped, e.g. size 100000 with totalRead 65536 and a full
      // 65536-byte read sends only 34464.
      if (size - totalRead < retCnt) {
        retCnt = (int)(size - totalRead);
      }
      totalRead += retCnt;
      ByteBuf byteBuf = Unpooled.buffer();
      byteBuf.writeBytes(buffer, 0, retCnt);
      DefaultHttpContent content = new DefaultHttpContent(byteBuf);
      ChannelFuture channelFuture = channel.writeAndFlush(content);
      channelFuture.addListener(new GenericFutureListener() {

        @Override
        public void operationComplete(Future future) throws Exception {
          // Only a failure caused by an IOException stops the transfer; any other outcome takes
          // the else branch and schedules the next chunk.
          if(!future.isSuccess() && future.cause() != null && future.cause() instanceof IOException) {
            if(size - totalRead  > 0) {
              logger.warn(channel.remoteAddress().toString() + " downloadByCallBack file ,filename=" + cloudName + " " + seekIndex + "-" + size + " readInedx:" + totalRead);
            }
            if (file != null) {
              try {
                file.close();
              } catch (Exception e) {
              }
            }
            channel.close();
            return;
          } else {
            if(doRate == -1) {
              CloudManger.addCallbackJob(getSelf());
            } else {
              // retCnt is the field, still holding this chunk's length because the next read()
              // runs only after this listener schedules it.
              windowBytes = windowBytes + retCnt;
              if(windowBytes >= doRate * 1024) {
                long curTime = System.currentTimeMillis();
                long time = curTime - startTime;
                // Example: doRate 512 and 524288 window bytes give minTime 1000 ms; if the window
                // took 400 ms, the next read is delayed by 600 ms.
                long minTime = (long)(windowBytes/1024.0f/doRate*1000);
                if(time > minTime) {                           
                  windowBytes = 0;
                  CloudManger.addCallbackJob(getSelf());
                } else {
                  windowBytes = 0;
                  CloudManger.allocateDelayCallback(curTime + (minTime-time), getSelf());
                }
              } else {
                CloudManger.addCallbackJob(getSelf());
              }
            }
          }
        }
      });
    } else {
      // the file ended before size bytes
      try {
        file.close();
      } catch (IOException e) {
      }
      channel.close();
    }
  }
}
