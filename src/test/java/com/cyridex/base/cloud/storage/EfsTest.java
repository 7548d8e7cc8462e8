package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyridex.base.cloud.storage.callback.EfsSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudType;
import com.cyridex.base.cloud.storage.pojo.EfsParam;

public class EfsTest {
	private static final BucketMode P = BucketMode.PRIVATE;
	private static CloudManger cm;

	@BeforeClass
	public static void init() throws CloudException {
		EfsParam p = new EfsParam();
		p.setIp("127.0.0.1,127.0.0.2");
		p.setCloudTag("t1,t2");
		p.setRule("4+2");
		p.setPrivateBucket("priv");
		p.setPublicBucket("pub");
		p.setLogLevel(1);
		cm = CloudManger.getInstance();
		cm.initCloudAdapter(CloudType.EFS, p, null);
	}

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	private static String whole(String name) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertTrue(cm.download(name, os, 0, P));
		return os.toString();
	}

	// Buckets only come into being through EfsFile's -80004 create-bucket-and-retry path. The hash of
	// "b1" picks the second address, whose tag goes into the name, and the read follows that tag.
	@Test
	public void uploadToNewBucket() throws Exception {
		String name = cm.upload("/b1/a/one.txt", in("hello efs"), 9, P, true, "txt", false);
		assertEquals("/b1/t2/a/one.txt", name);
		assertEquals("hello efs", whole(name));
	}

	@Test
	public void multipartThenDownload() throws Exception {
		assertEquals("/b2/t1/m/v.dav-0_5.dav", cm.uploadByMultipart("/b2/m/v.dav", in("01234"), 5, P, "dav"));
		assertEquals("/b2/t1/m/v.dav-5_3.dav", cm.uploadByMultipart("/b2/m/v.dav", in("567"), 3, P, "dav"));
		cm.closeFile("/b2/m/v.dav", P);
		assertEquals("01234567", whole("/b2/t1/m/v.dav"));
	}

	@Test
	public void rangeAndSize() throws Exception {
		String name = cm.upload("/b3/r.bin", in("abcdefghij"), 10, P, true, "bin", true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		assertTrue(cm.download(name, os, 2, 4, P));
		assertEquals("cdef", os.toString());
		assertEquals(10, cm.getObjectSize(P, name));
		// streamed from the same offset, size 0 takes the rest of the file
		ChannelSink sink = new ChannelSink();
		cm.downloadBySynCallBack(name, new EfsSynDownLoadCallBack(sink.channel, 0), P, 2);
		assertEquals("cdefghij", new String(sink.awaitLast()));
		ChannelSink plain = new ChannelSink();
		cm.downloadBySynCallBack(name, new EfsSynDownLoadCallBack(plain.channel), P);
		assertEquals("abcdefghij", new String(plain.awaitLast()));
	}

	// Deleting again (-80002) and deleting in a missing bucket (-80004) both count as success.
	@Test
	public void deleteObject() throws Exception {
		String name = cm.upload("/b4/d.txt", in("x"), 1, P, true, "txt", false);
		assertTrue(cm.deleteObject(P, name));
		try {
			cm.getObjectSize(P, name);
			fail();
		} catch (CloudException expected) {
		}
		assertTrue(cm.deleteObject(P, name));
		assertTrue(cm.deleteObject(P, "/nobucket/t1/d.txt"));
	}

	// A single upload removes the old file first, so uploading a name again replaces it.
	@Test
	public void reuploadReplaces() throws Exception {
		cm.upload("/b5/o.txt", in("first!"), 6, P, true, "txt", false);
		String name = cm.upload("/b5/o.txt", in("2nd"), 3, P, true, "txt", false);
		assertEquals("2nd", whole(name));
	}
}
