/*
 * Exercises the S3 backend through CloudManger against a local server on port 9090, configured in
 * init with keys, two buckets, root dir "/" and no properties file. Unlike the OSS tests, put
 * takes the bucket mode, so one test can write to both buckets and check a presigned link for
 * each. The other tests write distinct keys in the private bucket and check download, ranged
 * download, size, delete, prefix delete, connection release and the two callback downloads.
 * Objects persist across tests in the shared adapter. Keys with and without a leading slash are
 * expected to name the same object.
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
import com.cyridex.base.cloud.storage.pojo.S3Param;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/** S3 through CloudManger against S3Mock on 127.0.0.1:9090 (bash .ci/servers.sh start). */
public class S3Test {

	/**
	 * Static and shared by every test; init configures it once.
	 */
	private static final CloudManger cloud = CloudManger.getInstance();

	@BeforeClass
	public static void init() throws CloudException {
		S3Param params = new S3Param();
		params.setAccessKeyId("accessKey");
		params.setSecretAccessKey("secretKey");
		params.setRegion("127.0.0.1:9090");
		params.setPrivateBucket("cloud-private");
		params.setPublicBucket("cloud-public");
		params.setCloudRootDir("/");
		// null means no properties file; everything the adapter needs is in params.
		cloud.initCloudAdapter(CloudType.S3, params, null);
	}

	/** Uploads size random bytes, so reads of several buffers are covered. */
	private static byte[] put(BucketMode mode, String name, int size) throws CloudException {
		byte[] data = TestData.bytes(size);
		// The name must come back exactly as given. The mode chooses the bucket the bytes land in.
		assertEquals(name, cloud.upload(name, new ByteArrayInputStream(data), size, mode, true, "", false));
		return data;
	}

	private static byte[] get(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Asserts success, so get fails the test on a missing key; tests that expect absence call
		// download directly.
		assertTrue(cloud.download(name, out, 0, BucketMode.PRIVATE));
		return out.toByteArray();
	}

	@Test
	public void uploadStoresUnderKeyWithoutLeadingSlash() throws Exception {
		byte[] data = put(BucketMode.PRIVATE, "/s3/upload.txt", 100);
		// Written as "/s3/upload.txt" and read as "s3/upload.txt", so both spellings must map to
		// the same object.
		assertArrayEquals(data, get("s3/upload.txt"));
	}

	@Test
	public void download() throws Exception {
		byte[] data = put(BucketMode.PRIVATE, "/s3/download.txt", 3000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This overload also takes data.length after the offset; with the full length, all 3000
		// bytes must come back.
		assertTrue(cloud.download("/s3/download.txt", out, 0, data.length, BucketMode.PRIVATE));
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void getObjectSize() throws Exception {
		put(BucketMode.PRIVATE, "/s3/size.txt", 1234);
		assertEquals(1234, cloud.getObjectSize(BucketMode.PRIVATE, "/s3/size.txt"));
	}

	@Test
	public void deleteObjectThenDownloadFails() throws Exception {
		put(BucketMode.PRIVATE, "/s3/delete.txt", 10);
		assertTrue(cloud.deleteObject(BucketMode.PRIVATE, "/s3/delete.txt"));
		assertFalse(cloud.download("/s3/delete.txt", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
	}

	@Test
	public void delObjectsByPrefixCutsAtFirstDot() throws Exception {
		put(BucketMode.PRIVATE, "/s3/rec/clip.m3u8", 10);
		put(BucketMode.PRIVATE, "/s3/rec/clip-1.ts", 10);
		byte[] other = put(BucketMode.PRIVATE, "/s3/rec/other.ts", 10);
		// "/s3/rec/clip.m3u8" becomes the prefix s3/rec/clip. That prefix takes clip.m3u8 and
		// clip-1.ts, while other.ts must read back unchanged.
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, "/s3/rec/clip.m3u8"));
		assertFalse(cloud.download("/s3/rec/clip.m3u8", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
		assertFalse(cloud.download("/s3/rec/clip-1.ts", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
		assertArrayEquals(other, get("/s3/rec/other.ts"));
	}

	@Test
	public void delObjectsByPrefixIgnoresDotsInDirectories() throws Exception {
		put(BucketMode.PRIVATE, "/s3/v1.0/clip.m3u8", 10);
		put(BucketMode.PRIVATE, "/s3/v1.0/clip-1.ts", 10);
		byte[] other = put(BucketMode.PRIVATE, "/s3/v1.1/other.ts", 10);
		// The prefix is s3/v1.0/clip, because the dot in the directory name v1.0 is not where the
		// cut happens.
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, "/s3/v1.0/clip.m3u8"));
		assertFalse(cloud.download("/s3/v1.0/clip-1.ts", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
		assertArrayEquals(other, get("/s3/v1.1/other.ts"));
		// a key without an extension is the prefix itself
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, "/s3/v1.1/other"));
		assertFalse(cloud.download("/s3/v1.1/other.ts", new ByteArrayOutputStream(), 0, BucketMode.PRIVATE));
	}

	@Test
	public void getObjectSizeReleasesItsConnection() throws Exception {
		put(BucketMode.PRIVATE, "/s3/sizes.txt", 10);
		// more calls than the client's 50 pooled connections
		for (int i = 0; i < 60; i++) {
			assertEquals(10, cloud.getObjectSize(BucketMode.PRIVATE, "/s3/sizes.txt"));
		}
	}

	@Test
	public void getHttpGetUrlIsPresignedForBothBuckets() throws Exception {
		for (BucketMode mode : new BucketMode[] {BucketMode.PRIVATE, BucketMode.PUBLIC}) {
			// Gives cloud-private and cloud-public, the bucket names set in init.
			String bucket = "cloud-" + mode.name().toLowerCase();
			// "https" in the key stays as it is
			byte[] data = put(mode, "/s3/https/url.txt", 500 + mode.ordinal());
			String url = cloud.getHttpGetUrl(mode, "/s3/https/url.txt", "u", "p", "127.0.0.1", "80");
			assertTrue(url, url.startsWith("http://127.0.0.1:9090/" + bucket + "/s3/https/url.txt?"));
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Fetching with a plain HTTP connection checks that the presigned link is served and
			// returns that bucket's content.
			try (InputStream in = conn.getInputStream()) {
				assertArrayEquals(data, in.readAllBytes());
			}
		}
	}

	@Test
	public void downloadByAsynByCallBack() throws Exception {
		byte[] data = put(BucketMode.PRIVATE, "/s3/async.txt", 3000);
		ChannelSink sink = new ChannelSink();
		// The callback is told the total length, 3000 bytes. The sink is compared only after the
		// call has returned true.
		assertTrue(cloud.downloadByAsynByCallBack("/s3/async.txt", new AsynDownloadCallBack(sink.channel, data.length),
				BucketMode.PRIVATE));
		assertArrayEquals(data, sink.bytes());
	}

	@Test
	public void downloadBySynCallBack() throws Exception {
		byte[] data = put(BucketMode.PRIVATE, "/s3/sync.txt", 25000);
		ChannelSink sink = new ChannelSink();
		// Returns nothing, so the 25000 uploaded bytes are checked through the sink.
		cloud.downloadBySynCallBack("/s3/sync.txt", new InputstreamSynDownLoadCallBack(sink.channel), BucketMode.PRIVATE);
		assertArrayEquals(data, sink.awaitLast());
	}
}
