/*
 * Runs the CloudManger operations against the LOCAL backend set up by the no-argument
 * initCloudAdapter, and checks the results through the API and on disk under data/cloud-private
 * and data/cloud-public. All tests share one singleton and a directory name unique to the run.
 * uninitThenInitAgain restores the property-file setup when it ends, so the other tests still work
 * whatever the order.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.cyridex.base.cloud.storage.TestData.bytes;

import com.cyridex.base.cloud.storage.callback.AsynDownloadCallBack;
import com.cyridex.base.cloud.storage.callback.LocalSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.CloudType;
import com.cyridex.base.cloud.storage.pojo.LocalParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LOCAL, set up from properties/cloud.properties as the README example does.
 */
public class LocalTest {

	private static CloudManger cloud;
	private static final String DIR = "/localtest" + System.nanoTime();

	@BeforeClass
	public static void init() throws CloudException {
		cloud = CloudManger.getInstance();
		// Reads properties/cloud.properties; the local() helper assumes that file puts the root at
		// data, with buckets cloud-private and cloud-public.
		cloud.initCloudAdapter();
	}

	private static String upload(String name, byte[] data) throws CloudException {
		return cloud.upload(name, new ByteArrayInputStream(data), data.length, BucketMode.PRIVATE, true, "", false);
	}

	private static byte[] download(String name, long offset, long size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(cloud.download(name, out, offset, size, BucketMode.PRIVATE));
		return out.toByteArray();
	}

	private static File local(BucketMode mode, String name) {
		// Names start with /, so they join the bucket directory directly, as in
		// data/cloud-private/localtest…/a.bin.
		return new File("data/" + (mode == BucketMode.PRIVATE ? "cloud-private" : "cloud-public") + name);
	}

	@Test
	public void uploadDownloadSizeDelete() throws Exception {
		byte[] data = bytes(3000);
		String name = DIR + "/a.bin";
		assertEquals(name, upload(name, data));
		assertTrue(local(BucketMode.PRIVATE, name).isFile());
		assertFalse(local(BucketMode.PUBLIC, name).exists());

		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		assertTrue(cloud.download(name, whole, 0, BucketMode.PRIVATE));
		assertArrayEquals(data, whole.toByteArray());
		// a range that ends inside the second 1024-byte chunk
		byte[] range = new byte[1500];
		System.arraycopy(data, 100, range, 0, 1500);
		assertArrayEquals(range, download(name, 100, 1500));
		assertEquals(3000, cloud.getObjectSize(BucketMode.PRIVATE, name));

		assertTrue(cloud.deleteObject(BucketMode.PRIVATE, name));
		assertFalse(local(BucketMode.PRIVATE, name).exists());
		assertFalse(cloud.download(name, new ByteArrayOutputStream(), 0, 10, BucketMode.PRIVATE));
	}

	@Test
	public void nameOutsideRootIsRefused() throws CloudException {
		try {
			// data/cloud-private plus /../../outside.bin resolves to outside.bin in the working
			// directory. The test expects an IllegalArgumentException, not a CloudException, and
			// no file written there.
			upload("/../../outside.bin", bytes(10));
			fail();
		} catch (IllegalArgumentException e) {
			assertFalse(new File("outside.bin").exists());
		}
	}

	@Test
	public void multipartUploadThenClose() throws Exception {
		String name = DIR + "/rec";
		byte[] first = bytes(5000), second = bytes(3000);
		assertEquals(name + "-0_5000.ts", cloud.uploadByMultipart(name, new ByteArrayInputStream(first), 5000, BucketMode.PRIVATE, "ts"));
		// The second part starts at 5000, where the first ended, so it is named -5000_3000.ts.
		assertEquals(name + "-5000_3000.ts", cloud.uploadByMultipart(name, new ByteArrayInputStream(second), 3000, BucketMode.PRIVATE, "ts"));
		cloud.closeFile(name, BucketMode.PRIVATE);
		byte[] both = new byte[8000];
		System.arraycopy(first, 0, both, 0, 5000);
		System.arraycopy(second, 0, both, 5000, 3000);
		assertArrayEquals(both, download(name, 0, -1));

		// after close the next multipart upload of the name starts a new file
		assertEquals(name + "-0_3000.ts", cloud.uploadByMultipart(name, new ByteArrayInputStream(second), 3000, BucketMode.PRIVATE, "ts"));
		cloud.closeFile(name, BucketMode.PRIVATE);
		// The file holds only the 3000 bytes of the upload made after close.
		assertArrayEquals(second, download(name, 0, -1));
	}

	@Test
	public void downloadByAsynCallBack() throws Exception {
		byte[] data = bytes(2500);
		String name = upload(DIR + "/asyn.bin", data);
		ChannelSink sink = new ChannelSink();
		assertTrue(cloud.downloadByAsynByCallBack(name, new AsynDownloadCallBack(sink.channel, data.length), BucketMode.PRIVATE));
		// The bytes are read right after the call, so the asynchronous callback is expected to
		// have written all 2500 bytes by the time it returns true.
		assertArrayEquals(data, sink.bytes());
		// without a size every chunk is sent
		ChannelSink plain = new ChannelSink();
		assertTrue(cloud.downloadByAsynByCallBack(name, new AsynDownloadCallBack(plain.channel), BucketMode.PRIVATE));
		assertArrayEquals(data, plain.bytes());
		assertFalse(cloud.downloadByAsynByCallBack(DIR + "/missing.bin", new AsynDownloadCallBack(sink.channel), BucketMode.PRIVATE));
	}

	@Test
	public void downloadBySynCallBackAtRate() throws Exception {
		byte[] data = bytes(100 * 1024);
		String name = upload(DIR + "/syn.bin", data);
		ChannelSink sink = new ChannelSink();
		long start = System.currentTimeMillis();
		// 64 KB/s: the first 64 KB chunk fills the window, so a delay thread holds the rest about a second
		cloud.downloadBySynCallBack(name, new LocalSynDownLoadCallBack(sink.channel, 0, 64), BucketMode.PRIVATE);
		assertArrayEquals(data, sink.awaitLast());
		// Of the 100 KB, the last 36 KB wait for the delay thread, so the run cannot end in under
		// about 900 ms.
		assertTrue(System.currentTimeMillis() - start >= 900);

		ChannelSink from = new ChannelSink();
		// Offset 1000 with size 0 gives the remaining 101400 of the 102400 bytes.
		cloud.downloadBySynCallBack(name, new LocalSynDownLoadCallBack(from.channel, 0), BucketMode.PRIVATE, 1000);
		byte[] tail = new byte[data.length - 1000];
		System.arraycopy(data, 1000, tail, 0, tail.length);
		assertArrayEquals(tail, from.awaitLast());

		ChannelSink plain = new ChannelSink();
		cloud.downloadBySynCallBack(name, new LocalSynDownLoadCallBack(plain.channel), BucketMode.PRIVATE);
		// Built with the channel only, the callback still sends all 102400 bytes.
		assertArrayEquals(data, plain.awaitLast());
	}

	@Test
	public void deleteByPrefixAndRecord() throws Exception {
		String name = DIR + "/cam";
		String part1 = cloud.uploadByMultipart(name, new ByteArrayInputStream(bytes(10)), 10, BucketMode.PRIVATE, "ts");
		// Parts name-0_10.ts and name-10_20.ts make one 30-byte file under the base name.
		String part2 = cloud.uploadByMultipart(name, new ByteArrayInputStream(bytes(20)), 20, BucketMode.PRIVATE, "ts");
		cloud.closeFile(name, BucketMode.PRIVATE);
		String playlist = "#EXTM3U\n#EXTINF:1,\n" + part1 + "\n#EXTINF:1,\n" + part2 + "\n#EXT-X-ENDLIST\n";
		upload(name + ".m3u8", playlist.getBytes(StandardCharsets.UTF_8));
		upload(DIR + "/other.ts", bytes(5));

		// The playlist lists only part names. The file those parts belong to and the playlist are
		// deleted, while other.ts stays.
		assertTrue(cloud.deleteRecordByReadContent(name + ".m3u8", BucketMode.PRIVATE));
		assertFalse(local(BucketMode.PRIVATE, name).exists());
		assertFalse(local(BucketMode.PRIVATE, name + ".m3u8").exists());
		assertTrue(local(BucketMode.PRIVATE, DIR + "/other.ts").exists());

		// A prefix equal to the full name, extension included, deletes that one file.
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, DIR + "/other.ts"));
		assertFalse(local(BucketMode.PRIVATE, DIR + "/other.ts").exists());
		// nothing left to delete still succeeds
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, DIR + "/other.ts"));
	}

	@Test
	public void delObjectsByPrefixIgnoresDotsInDirectories() throws Exception {
		upload(DIR + "/v1.0/clip.ts", bytes(5));
		upload(DIR + "/v1.0/other.ts", bytes(5));
		// a name without an extension is the prefix itself
		assertTrue(cloud.delObjectsByPrefix(BucketMode.PRIVATE, DIR + "/v1.0/clip"));
		// Only clip.ts matches; the dot in v1.0 is not taken as the start of an extension.
		assertFalse(local(BucketMode.PRIVATE, DIR + "/v1.0/clip.ts").exists());
		assertTrue(local(BucketMode.PRIVATE, DIR + "/v1.0/other.ts").exists());
	}

	@Test
	public void httpGetUrl() throws Exception {
		String url = cloud.getHttpGetUrl(BucketMode.PRIVATE, "dir/a.mp4", "user", "pwd", "127.0.0.1", "8080");
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8080/dir/a\\.mp4\\?e=\\d+&n=[A-Za-z0-9]{7}&token=.+"));
		// Runs from /dir/a.mp4 up to, but not including, &token=.
		String signed = url.substring("http://127.0.0.1:8080".length(), url.indexOf("&token="));
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] digest = sha1.digest((signed + "&u=user&pwd=pwd").getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(digest), url.substring(url.indexOf("&token=") + 7));

		String open = cloud.getHttpGetUrl(BucketMode.PUBLIC, "/dir/a.mp4", "user", "pwd", "127.0.0.1", "8080");
		// In the public address the name already has its slash and gets no second one. Only a temp
		// value follows, with no token.
		assertTrue(open, open.matches("http://127\\.0\\.0\\.1:8080/dir/a\\.mp4\\?temp=\\d+"));
	}

	@Test
	public void uninitThenInitAgain() throws Exception {
		// Drops the adapter the class set up, so the failing inits below start from nothing.
		cloud.uninitCloud();
		// no adapter for Hdfs, and a failed init leaves none behind
		for (CloudType type : new CloudType[] {CloudType.Hdfs, CloudType.LOCAL}) {
			try {
				// LOCAL is refused with a bare CloudParam, which has no local root path; the
				// LocalParam below is accepted.
				cloud.initCloudAdapter(type, new CloudParam(), null);
				fail();
			} catch (CloudException expected) {
			}
		}
		LocalParam params = new LocalParam();
		params.setLocalRootPath("target/reinit");
		params.setPrivateBucket("cloud-private");
		params.setPublicBucket("cloud-public");
		try {
			cloud.initCloudAdapter(CloudType.LOCAL, params, null);
			String name = upload(DIR + "/after.bin", bytes(10));
			// The file lands under the root, then the bucket directory, then the name.
			assertTrue(new File("target/reinit/cloud-private" + name).isFile());
		} finally {
			// Restores the property-file adapter whatever happened, since every test in the class
			// shares the singleton.
			cloud.uninitCloud();
			cloud.initCloudAdapter();
		}
	}
}
