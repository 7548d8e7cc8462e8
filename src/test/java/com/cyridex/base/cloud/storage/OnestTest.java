/*
 * Exercises the ONEST backend through the instance from CloudManger.getInstance. init configures
 * it once with two bucket names and a properties file path, and then each test uploads, reads,
 * sizes and deletes objects in the private bucket. The adapter sits in a static field and objects
 * stay in the store between tests, so every test works on its own keys. Keys are passed sometimes
 * with a leading slash and sometimes without, and the assertions expect both spellings to reach
 * the same object.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.CloudType;

public class OnestTest {

	/**
	 * Set once by init and reused by every test in the class.
	 */
	private static CloudManger cm;

	@BeforeClass
	public static void init() throws Exception {
		CloudParam params = new CloudParam();
		params.setPrivateBucket("onest-private");
		params.setPublicBucket("onest-public");
		cm = CloudManger.getInstance();
		cm.initCloudAdapter(CloudType.ONEST, params, "properties/onest.properties");
	}

	private static byte[] put(String name, int size) throws CloudException {
		byte[] data = TestData.bytes(size);
		// Expects upload to return the name exactly as it was passed, leading slash included.
		// TestData.bytes seeds its Random with the size, so the returned array is the content the
		// store must give back.
		assertEquals(name, cm.upload(name, new ByteArrayInputStream(data), size, BucketMode.PRIVATE, true, "txt", false));
		return data;
	}

	private static boolean exists(String name) {
		// Existence probe: it downloads from offset 0 into a buffer that is thrown away. The tests
		// read a false result as the key being absent.
		return cm.download(name, new ByteArrayOutputStream(), 0, BucketMode.PRIVATE);
	}

	@Test
	public void uploadDownloadSizeDelete() throws Exception {
		byte[] data = put("/docs/a.txt", 3000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(cm.download("docs/a.txt", out, 0, BucketMode.PRIVATE));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(3000, cm.getObjectSize(BucketMode.PRIVATE, "/docs/a.txt"));
		// The public bucket is a separate bucket.
		assertFalse(cm.download("docs/a.txt", new ByteArrayOutputStream(), 0, BucketMode.PUBLIC));
		assertTrue(cm.deleteObject(BucketMode.PRIVATE, "docs/a.txt"));
		assertFalse(exists("docs/a.txt"));
	}

	@Test
	public void downloadBySynCallBackStreamsAllChunks() throws Exception {
		// 25 * 1024 = 25600 bytes, far more than the other uploads here.
		byte[] data = put("sync/b.bin", 25 * 1024);
		ChannelSink sink = new ChannelSink();
		cm.downloadBySynCallBack("sync/b.bin", new InputstreamSynDownLoadCallBack(sink.channel), BucketMode.PRIVATE);
		// downloadBySynCallBack gives no result here, so the content is read from the sink after
		// the call.
		assertArrayEquals(data, sink.awaitLast());
	}

	@Test
	public void delObjectsByPrefixCutsAtFirstDot() throws Exception {
		put("rec/cam1.mp4", 10);
		put("rec/cam1_2.mp4", 10);
		put("rec/cam2.mp4", 10);
		// Worked case: "/rec/cam1.mp4" is cut at its first dot to the prefix rec/cam1. That prefix
		// matches cam1.mp4 and cam1_2.mp4 but not cam2.mp4.
		assertTrue(cm.delObjectsByPrefix(BucketMode.PRIVATE, "/rec/cam1.mp4"));
		assertFalse(exists("rec/cam1.mp4"));
		assertFalse(exists("rec/cam1_2.mp4"));
		assertTrue(exists("rec/cam2.mp4"));
	}

	@Test
	public void delObjectsByPrefixIgnoresDotsInDirectories() throws Exception {
		put("v1.0/cam1.mp4", 10);
		put("v1.1/cam1.mp4", 10);
		// Only the dot in the file name counts. "/v1.0/cam1.mp4" gives the prefix v1.0/cam1, so
		// v1.1/cam1.mp4 must survive even though it also has a dot in its directory.
		assertTrue(cm.delObjectsByPrefix(BucketMode.PRIVATE, "/v1.0/cam1.mp4"));
		assertFalse(exists("v1.0/cam1.mp4"));
		assertTrue(exists("v1.1/cam1.mp4"));
		// a key without an extension is the prefix itself
		assertTrue(cm.delObjectsByPrefix(BucketMode.PRIVATE, "/v1.1/cam1"));
		assertFalse(exists("v1.1/cam1.mp4"));
	}

	@Test
	public void deleteOfMissingKeyCountsAsDone() throws Exception {
		// The service answers 404, which deleteObject treats as already gone.
		assertTrue(cm.deleteObject(BucketMode.PRIVATE, "none/missing.txt"));
	}
}
