package com.cyridex.base.cloud.storage.callback;

import com.cyridex.base.cloud.storage.CloudException;

import org.apache.log4j.Logger;

/**
 * 异步下载处理
 * Runs one read step of a callback on a worker thread.
 */
public class CallbackRunnable implements Runnable {
	private static Logger logger = Logger.getLogger(CallbackRunnable.class);

	SynDownLoadCallBack callBack = null;

	public CallbackRunnable(SynDownLoadCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void run() {
		try {
			callBack.read();
		} catch (CloudException e) {
			logger.error("SynDownLoadCallBack read error", e);
		}
	}
}
