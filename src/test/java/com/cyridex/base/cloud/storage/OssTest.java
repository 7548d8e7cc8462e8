/*
 * Exercises the OSS backend through CloudManger, configured in init with keys, a local endpoint on
 * port 9095, two buckets, root dir "/" and no properties file. Each test first writes its own key
 * in the private bucket. It then checks download, ranged download, size, delete, prefix delete,
 * presigned and public URLs, and the asynchronous and synchronous callback downloads. Objects
 * persist across tests in the shared adapter, so keys never overlap between tests. As in the other
 * backend tests, a leading slash on a key is expected to make no difference.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyridex.base.cloud.storage.callback.AsynDownloadCallBack;
import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudType;
import com.cyridex.base.cloud.storage.pojo.OssParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/** OSS through CloudManger against the stand-in stubs/oss/oss_server.py on 127.0.0.1:9095. */
public class OssTest {

	/**
	 * Static and shared: init configures it before any test, and every test reuses it.
	 */
	private static final CloudManger cloud = CloudManger.getInstance();

	@BeforeClass
	public static void init() throws CloudException {
		OssParam params = new OssParam();
		params.setAccessKeyId("accessKey");
		params.setSecretAccessKey("secretKey");
		params.setEndPoint("127.0.0.1:9095");
		params.setPrivateBucket("cloud-private");
		params.setPublicBucket("cloud-public");
		// With root dir "/", the first test expects "/oss/upload.txt" to be readable as
		// "oss/upload.txt".
		params.setCloudRootDir("/");
		// null means no properties file; everything the adapter needs is in params.
		cloud.initCloudAdapter(CloudType.OSS, params, null);
	}

	/** Uploads size random bytes, so reads of several buffers are covered. */
	private static byte[] put(String name, int size) throws CloudException {
		byte[] data = TestData.bytes(size);
		// Asserts that the name comes back unchanged; the extension argument is empty here.
		assertEquals(name, cloud.upload(name, new ByteArrayInputStream(data), size, BucketMode.PRIVATE, true, "", false));
		return data;
	}

	private static byte[] get(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Asserts success, so get fails the test when the key is missing. The tests that expect
		// absence call download directly instead.
		assertTrue(cloud.download(name, out, 0, BucketMode.PRIVATE));
		return out.toByteArray();
	}

	@Test
	public void uploadStoresUnderKeyWithoutLeadingSlash() throws Exception {
		byte[] data = put("/oss/upload.txt", 100);
		assertArrayEquals(data, get("oss/upload.txt"));
	}

	@Test
	public void download() throws Exception {
		byte[] data = put("/oss/download.txt", 3000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This overload also takes data.length after the offset. With offset 0 and the full
		// length, the output must match all 3000 uploaded bytes.
		assertTrue(cloud.download("/oss/download.txt", out, 0, data.length, BucketMode.PRIVATE));
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void getObjectSize() throws Exception {
		put("/oss/size.txt", 1234);
		assertEquals(1234, cloud.getObjectSize(BucketMode.PRIVATE, "/oss/size.txt"));
	}

	@Test
	public void deleteObjectThenDownloadFails() throws Exception {
		put("/oss/delete.txt", 10);
		assertTrue(cloud.deleteObject(BucketMode.PRIVATE, "/oss/delete.txt"));
		assertFalse(cloud.download("/oss/delete.txt", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
	}

	@Test
	public void delObjectsByPrefixCutsAtFirstDot() throws Exception {
		put("/oss/rec/clip.m3u8", 10);
		put("/oss/rec/clip-1.ts", 10);
		byte[] other = put("/oss/rec/other.ts", 10);
		// "/oss/rec/clip.m3u8" is cut at the file name's first dot to oss/rec/clip. That prefix
		// covers clip.m3u8 and clip-1.ts, while other.ts must still read back intact.
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, "/oss/rec/clip.m3u8"));
		assertFalse(cloud.download("/oss/rec/clip.m3u8", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
		assertFalse(cloud.download("/oss/rec/clip-1.ts", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
		assertArrayEquals(other, get("/oss/rec/other.ts"));
	}

	@Test
	public void delObjectsByPrefixIgnoresDotsInDirectories() throws Exception {
		put("/oss/v1.0/clip.m3u8", 10);
		put("/oss/v1.0/clip-1.ts", 10);
		byte[] other = put("/oss/v1.1/other.ts", 10);
		// The dot in v1.0 does not cut the prefix. It stays oss/v1.0/clip, so nothing under v1.1
		// is touched.
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, "/oss/v1.0/clip.m3u8"));
		assertFalse(cloud.download("/oss/v1.0/clip-1.ts", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
		assertArrayEquals(other, get("/oss/v1.1/other.ts"));
		// a key without an extension is the prefix itself
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, "/oss/v1.1/other"));
		assertFalse(cloud.download("/oss/v1.1/other.ts", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
	}

	/**
	 * If each size call kept a pooled connection, call 1001 would find none free and wait. The
	 * timeout turns that wait into a failure instead of a hang.
	 */
	@Test(timeout = 60000)
	public void getObjectSizeReleasesItsConnection() throws Exception {
		put("/oss/sizes.txt", 10);
		// more calls than the client's 1000 pooled connections
		for (int i = 0; i < 1001; i++) {
			assertEquals(10, cloud.getObjectSize(BucketMode.PRIVATE, "/oss/sizes.txt"));
		}
	}

	@Test
	public void getHttpGetUrlOfPrivateBucketIsPresigned() throws Exception {
		byte[] data = put("/oss/url.txt", 500);
		String url = cloud.getHttpGetUrl(BucketMode.PRIVATE, "/oss/url.txt", "u", "p", "127.0.0.1", "80");
		// The private URL is expected to go straight to the endpoint, port 9095 and not the "80"
		// passed in, with the key as the path and a Signature query parameter.
		assertTrue(url, url.startsWith("http://127.0.0.1:9095/oss/url.txt?") && url.contains("Signature="));
		// Fetching the URL with a plain HTTP connection checks that the signed link actually
		// serves the uploaded 500 bytes.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void getHttpGetUrlOfPublicBucketUsesBucketHost() throws Exception {
		String url = cloud.getHttpGetUrl(BucketMode.PUBLIC, "/oss/url.txt", "u", "p", "127.0.0.1", "80");
		assertTrue(url, url.matches("http://cloud-public\\.127\\.0\\.0\\.1:9095/oss/url\\.txt\\?temp=\\d+"));
	}

	@Test
	public void downloadByAsynByCallBack() throws Exception {
		byte[] data = put("/oss/async.txt", 3000);
		ChannelSink sink = new ChannelSink();
		// The callback is told the total length, 3000 bytes. The sink's content is compared only
		// after the call has returned true.
		assertTrue(cloud.downloadByAsynByCallBack("/oss/async.txt", new AsynDownloadCallBack(sink.channel, data.length),
				BucketMode.PRIVATE));
		assertArrayEquals(data, sink.bytes());
	}

	@Test
	public void downloadBySynCallBack() throws Exception {
		// 25000 bytes, the largest upload in this class. The result comes from the sink because
		// downloadBySynCallBack returns nothing.
		byte[] data = put("/oss/sync.txt", 25000);
		ChannelSink sink = new ChannelSink();
		cloud.downloadBySynCallBack("/oss/sync.txt", new InputstreamSynDownLoadCallBack(sink.channel), BucketMode.PRIVATE);
		assertArrayEquals(data, sink.awaitLast());
	}
}
