/*
 * Runs the CloudManger operations against a FastDFS tracker: uploads under names the storage
 * chooses, plain and ranged reads, size and delete, appending parts at the stored size, and a
 * streamed read from an offset. Everything goes to the public bucket of the one singleton set up
 * in init.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.*;

import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudType;
import com.cyridex.base.cloud.storage.pojo.FdfsParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class FdfsTest {
	private static final BucketMode PUB = BucketMode.PUBLIC;
	private static CloudManger cm;

	@BeforeClass
	public static void init() throws Exception {
		FdfsParam p = new FdfsParam();
		p.setTrackerServers(new String[] { "127.0.0.1:22122" });
		p.setConnectTimeout(2);
		p.setNetworkTimeout(30);
		p.setCharset("UTF-8");
		p.setFdfsTrackerHttpPort(8080);
		cm = CloudManger.getInstance();
		cm.initCloudAdapter(CloudType.FASTDFS, p, null);
	}

	private static String upload(byte[] b) throws CloudException {
		// A null name lets the storage choose it; the test expects /group1/ followed by a name
		// without a dash and then .mp4.
		return cm.upload(null, new ByteArrayInputStream(b), b.length, PUB, true, "mp4", false);
	}

	private static byte[] download(String name, long offset, long size) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A negative size selects the four-argument download, which reads to the end; any other
		// size selects the ranged one.
		assertTrue(size < 0 ? cm.download(name, os, offset, PUB) : cm.download(name, os, offset, size, PUB));
		return os.toByteArray();
	}

	@Test
	public void uploadDownloadSizeDelete() throws Exception {
		byte[] b = TestData.bytes(1000);
		String name = upload(b);
		assertTrue(name, name.matches("/group1/[^-]+\\.mp4"));
		assertArrayEquals(b, download(name, 0, -1));
		assertArrayEquals(Arrays.copyOfRange(b, 100, 150), download(name, 100, 50));
		assertEquals(1000, cm.getObjectSize(PUB, name));
		assertTrue(cm.deleteObject(PUB, name));
		// a missing file: delete answers false, download fails
		assertFalse(cm.deleteObject(PUB, name));
		assertFalse(cm.download(name, new ByteArrayOutputStream(), 0, PUB));
		// the storage refuses to modify a file that is gone
		try {
			cm.upload(name, new ByteArrayInputStream(b), b.length, PUB, true, "mp4", false);
			fail();
		} catch (CloudException expected) {
		}
	}

	@Test
	public void multipartAppendsAtStoredFileSize() throws Exception {
		// The first part also gets a storage-chosen name, returned with -0_5.ts. The regex takes
		// the base back out for the later calls.
		String first = cm.uploadByMultipart(null, new ByteArrayInputStream("hello".getBytes()), 5, PUB, "ts");
		Matcher m = Pattern.compile("(/group1/[^-]+)-0_5\\.ts").matcher(first);
		assertTrue(first, m.matches());
		String base = m.group(1);
		String second = cm.uploadByMultipart(base, new ByteArrayInputStream(" world".getBytes()), 6, PUB, "ts");
		// The second part lands at the stored size, 5, with length 6, so 5 + 6 gives the 11 bytes
		// checked after closing.
		assertEquals(base + "-5_6.ts", second);
		cm.closeFile(base, PUB);
		assertEquals(11, cm.getObjectSize(PUB, base));
		assertEquals("hello world", new String(download(base, 0, -1)));
		assertEquals(" world", new String(download(base, 5, 6)));
	}

	@Test
	public void downloadBySynCallBackFromOffset() throws Exception {
		byte[] b = TestData.bytes(25000);
		String name = upload(b);
		ChannelSink sink = new ChannelSink();
		// Without a size, the callback sends from offset 3000 to the end, which is 22000 of the
		// 25000 bytes.
		cm.downloadBySynCallBack(name, new InputstreamSynDownLoadCallBack(sink.channel), PUB, 3000);
		assertArrayEquals(Arrays.copyOfRange(b, 3000, b.length), sink.awaitLast());
	}
}
