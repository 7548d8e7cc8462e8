/*
 * Checks two download callback rules without a storage backend. Two delayed callbacks due at the
 * same moment on one delay thread must both run, and a stream that fails partway must close the
 * channel without sending the last content.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The download callbacks' own rules, apart from any backend. */
public class CallbackTest {

	@Test
	public void delayedCallbacksDueAtTheSameTimeAllRun() throws Exception {
		CloudManger.getInstance();
		CountDownLatch ran = new CountDownLatch(2);
		// Both callbacks share one due time 200 ms ahead. If one replaced the other, the latch
		// would stay above zero and await would time out after 5 s.
		long due = System.currentTimeMillis() + 200;
		for (int i = 0; i < 2; i++) {
			CloudManger.allocateDelayCallback(due, new SynDownLoadCallBack() {
				@Override
				public void read() {
					ran.countDown();
				}

				@Override
				public int hashCode() {
					return 1; // both go to the same delay thread
				}
			});
		}
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void failingStreamClosesTheChannel() throws Exception {
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		ChannelSink sink = new ChannelSink();
		InputstreamSynDownLoadCallBack callBack = new InputstreamSynDownLoadCallBack(sink.channel);
		// 100 readable bytes come first, then the read that throws.
		callBack.setInputStream(new SequenceInputStream(new ByteArrayInputStream(TestData.bytes(100)), failing));
		callBack.read();
		assertFalse(sink.channel.isOpen());
		assertFalse(sink.ended());
	}
}
