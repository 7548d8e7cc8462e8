/*
 * Runs the CloudManger operations end to end against the CEPH backend: plain and ranged reads,
 * separate buckets, range-named multipart parts, both callback downloads, and deleting a recording
 * through its playlist. All tests share the singleton set up in init and write under a directory
 * name unique to the run.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.cyridex.base.cloud.storage.TestData.bytes;

import com.cyridex.base.cloud.storage.callback.AsynDownloadCallBack;
import com.cyridex.base.cloud.storage.callback.CephSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.CloudType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CEPH against the local cluster of .ci/ceph.sh (pool "pool"), reached through properties/ceph.conf.
 */
public class CephTest {

	private static CloudManger cloud;
	// the cluster may outlive a run, so names are new each time
	private static final String DIR = "/cephtest" + System.nanoTime();

	@BeforeClass
	public static void init() throws CloudException {
		// Only the bucket names are set; the CEPH connection comes from the config path passed as
		// the third argument of initCloudAdapter.
		CloudParam params = new CloudParam();
		params.setPrivateBucket("cloud-private");
		params.setPublicBucket("cloud-public");
		cloud = CloudManger.getInstance();
		cloud.initCloudAdapter(CloudType.CEPH, params, "properties/ceph.conf");
	}

	private static String upload(String name, byte[] data, BucketMode mode) throws CloudException {
		// With override true the stored name is the requested one, and the tests compare against
		// it.
		return cloud.upload(name, new ByteArrayInputStream(data), data.length, mode, true, "", false);
	}

	private static byte[] download(String name, BucketMode mode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(cloud.download(name, out, 0, mode));
		return out.toByteArray();
	}

	private static boolean exists(String name) {
		try {
			// Relies on getObjectSize throwing CloudException for an absent object; the size
			// itself is ignored.
			cloud.getObjectSize(BucketMode.PRIVATE, name);
			return true;
		} catch (CloudException e) {
			return false;
		}
	}

	@Test
	public void uploadDownloadSizeDelete() throws Exception {
		byte[] data = bytes(3000);
		String name = DIR + "/a.bin";
		assertEquals(name, upload(name, data, BucketMode.PRIVATE));
		assertArrayEquals(data, download(name, BucketMode.PRIVATE));
		ByteArrayOutputStream range = new ByteArrayOutputStream();
		// The five-argument form takes an offset and a length, so 100 and 1500 give bytes 100 to
		// 1599. The four-argument form below gives everything from offset 100 to byte 2999.
		assertTrue(cloud.download(name, range, 100, 1500, BucketMode.PRIVATE));
		assertArrayEquals(Arrays.copyOfRange(data, 100, 1600), range.toByteArray());
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		assertTrue(cloud.download(name, rest, 100, BucketMode.PRIVATE));
		assertArrayEquals(Arrays.copyOfRange(data, 100, 3000), rest.toByteArray());
		assertEquals(3000, cloud.getObjectSize(BucketMode.PRIVATE, name));

		assertTrue(cloud.deleteObject(BucketMode.PRIVATE, name));
		assertFalse(exists(name));
		// After deletion, a ranged download reports false instead of throwing.
		assertFalse(cloud.download(name, new ByteArrayOutputStream(), 0, 10, BucketMode.PRIVATE));
	}

	@Test
	public void uploadWithoutOverrideNamesTheRange() throws Exception {
		byte[] data = bytes(700);
		String name = DIR + "/clip";
		// Without override, the returned name gets -offset_size plus the extension, so a first
		// upload of 700 bytes becomes name-0_700.ts. The data is still read through the bare name.
		assertEquals(name + "-0_700.ts", cloud.upload(name, new ByteArrayInputStream(data), 700, BucketMode.PRIVATE, false, "ts", false));
		assertArrayEquals(data, download(name, BucketMode.PRIVATE));
	}

	@Test
	public void bucketsKeptApart() throws Exception {
		String name = DIR + "/same.bin";
		byte[] priv = bytes(100), pub = bytes(200);
		upload(name, priv, BucketMode.PRIVATE);
		// The same name in the public bucket is a separate object, and deleting the private one
		// below leaves it intact.
		upload(name, pub, BucketMode.PUBLIC);
		assertArrayEquals(priv, download(name, BucketMode.PRIVATE));
		assertArrayEquals(pub, download(name, BucketMode.PUBLIC));
		cloud.deleteObject(BucketMode.PRIVATE, name);
		assertArrayEquals(pub, download(name, BucketMode.PUBLIC));
	}

	@Test
	public void multipartUploadThenClose() throws Exception {
		String name = DIR + "/rec";
		byte[] first = bytes(5000), second = bytes(3000);
		assertEquals(name + "-0_5000.ts", cloud.uploadByMultipart(name, new ByteArrayInputStream(first), 5000, BucketMode.PRIVATE, "ts"));
		// The second part starts where the first ended, so its name carries offset 5000 and length
		// 3000. closeFile then finishes the 8000-byte object that is read back below.
		assertEquals(name + "-5000_3000.ts", cloud.uploadByMultipart(name, new ByteArrayInputStream(second), 3000, BucketMode.PRIVATE, "ts"));
		cloud.closeFile(name, BucketMode.PRIVATE);
		byte[] both = Arrays.copyOf(first, 8000);
		System.arraycopy(second, 0, both, 5000, 3000);
		assertArrayEquals(both, download(name, BucketMode.PRIVATE));
	}

	@Test
	public void downloadByAsynCallBack() throws Exception {
		byte[] data = bytes(100 * 1024);
		String name = upload(DIR + "/asyn.bin", data, BucketMode.PRIVATE);
		ChannelSink sink = new ChannelSink();
		// The bytes are read straight after the call, so the test expects the asynchronous
		// callback to have written everything by the time true is returned. A missing object gives
		// false.
		assertTrue(cloud.downloadByAsynByCallBack(name, new AsynDownloadCallBack(sink.channel, data.length), BucketMode.PRIVATE));
		assertArrayEquals(data, sink.bytes());
		assertFalse(cloud.downloadByAsynByCallBack(DIR + "/missing.bin", new AsynDownloadCallBack(sink.channel), BucketMode.PRIVATE));
	}

	@Test
	public void downloadBySynCallBack() throws Exception {
		byte[] data = bytes(100 * 1024);
		String name = upload(DIR + "/syn.bin", data, BucketMode.PRIVATE);
		ChannelSink sink = new ChannelSink();
		// size 0 takes the object's size
		cloud.downloadBySynCallBack(name, new CephSynDownLoadCallBack(sink.channel, 0), BucketMode.PRIVATE);
		// awaitLast is needed because the synchronous callback may still be writing after
		// downloadBySynCallBack returns.
		assertArrayEquals(data, sink.awaitLast());
		ChannelSink plain = new ChannelSink();
		cloud.downloadBySynCallBack(name, new CephSynDownLoadCallBack(plain.channel), BucketMode.PRIVATE);
		assertArrayEquals(data, plain.awaitLast());

		ChannelSink from = new ChannelSink();
		// from an offset, size 0 takes the rest of the object
		cloud.downloadBySynCallBack(name, new CephSynDownLoadCallBack(from.channel, 0), BucketMode.PRIVATE, 1000);
		assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), from.awaitLast());
	}

	@Test
	public void downloadBySynCallBackOfMissingObjectSendsNothing() throws Exception {
		ChannelSink sink = new ChannelSink();
		cloud.downloadBySynCallBack(DIR + "/missing.bin", new CephSynDownLoadCallBack(sink.channel, 0), BucketMode.PRIVATE);
		assertFalse(sink.ended());
		assertEquals(0, sink.bytes().length);
	}

	@Test
	public void downloadBySynCallBackClosesChannelWhenObjectGoes() throws Exception {
		// The object is 200 KB, so at 64 KB/s the download needs several reads and is still
		// running when the object is deleted.
		String name = upload(DIR + "/gone.bin", bytes(200 * 1024), BucketMode.PRIVATE);
		ChannelSink sink = new ChannelSink();
		// 64 KB/s: the next read waits about a second, and by then the object is deleted
		cloud.downloadBySynCallBack(name, new CephSynDownLoadCallBack(sink.channel, 0, 64), BucketMode.PRIVATE);
		assertTrue(cloud.deleteObject(BucketMode.PRIVATE, name));
		// Polls up to 100 times at 100 ms, about 10 s, for the callback to notice the deletion and
		// close the channel.
		for (int i = 0; i < 100 && sink.channel.isOpen(); i++) {
			Thread.sleep(100);
		}
		assertFalse(sink.channel.isOpen());
		// A closed channel with no last content marks a transfer that was cut off, not one that
		// finished.
		assertFalse(sink.ended());
	}

	@Test
	public void deleteRecordByReadContent() throws Exception {
		String name = DIR + "/cam";
		String part1 = cloud.uploadByMultipart(name, new ByteArrayInputStream(bytes(10)), 10, BucketMode.PRIVATE, "ts");
		// The parts are named name-0_10.ts and name-10_20.ts, and together they form the 30-byte
		// object checked below.
		String part2 = cloud.uploadByMultipart(name, new ByteArrayInputStream(bytes(20)), 20, BucketMode.PRIVATE, "ts");
		cloud.closeFile(name, BucketMode.PRIVATE);
		String playlist = "#EXTM3U\n#EXTINF:1,\n" + part1 + "\n#EXTINF:1,\n" + part2 + "\n#EXT-X-ENDLIST\n";
		upload(name + ".m3u8", playlist.getBytes(StandardCharsets.UTF_8), BucketMode.PRIVATE);
		// This object is in the same directory but not in the playlist, so it has to survive.
		upload(DIR + "/other.ts", bytes(5), BucketMode.PRIVATE);
		assertEquals(30, cloud.getObjectSize(BucketMode.PRIVATE, name));

		// The playlist lists only part names. The test expects the object those parts belong to,
		// and the playlist itself, to be deleted.
		assertTrue(cloud.deleteRecordByReadContent(name + ".m3u8", BucketMode.PRIVATE));
		assertFalse(exists(name));
		assertFalse(exists(name + ".m3u8"));
		assertTrue(exists(DIR + "/other.ts"));
	}
}
