/*
 * Runs the CloudManger operations against the EFS backend with two addresses and two tags. It
 * checks the tag put into stored names, multipart naming and closing, failed uploads, deletion by
 * prefix, ranged and streamed reads, and deletes that count as success. Each test uses its own
 * bucket, b1 to b7, so the tests share no objects even though all of them go through the one
 * singleton set up in init.
 */
package com.cyridex.base.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyridex.base.cloud.storage.adapter.EfsAdapter;
import com.cyridex.base.cloud.storage.callback.EfsSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudType;
import com.cyridex.base.cloud.storage.pojo.EfsParam;

public class EfsTest {
	private static final BucketMode P = BucketMode.PRIVATE;
	private static CloudManger cm;
	/**
	 * Kept in a field because adapter() builds a second EfsAdapter from the same settings.
	 */
	private static final EfsParam p = new EfsParam();

	@BeforeClass
	public static void init() throws CloudException {
		p.setIp("127.0.0.1,127.0.0.2");
		p.setCloudTag("t1,t2");
		p.setRule("4+2");
		p.setPrivateBucket("priv");
		p.setPublicBucket("pub");
		p.setLogLevel(1);
		cm = CloudManger.getInstance();
		// No config path is passed; everything EFS needs comes from p.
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
		// Bucket b2 maps to tag t1, which is inserted after the bucket. Parts get -offset_length
		// plus the extension: 0_5, then 5_3.
		assertEquals("/b2/t1/m/v.dav-0_5.dav", cm.uploadByMultipart("/b2/m/v.dav", in("01234"), 5, P, "dav"));
		assertEquals("/b2/t1/m/v.dav-5_3.dav", cm.uploadByMultipart("/b2/m/v.dav", in("567"), 3, P, "dav"));
		cm.closeFile("/b2/m/v.dav", P);
		// closeFile takes the untagged name, while the read needs the tagged name that upload
		// returned.
		assertEquals("01234567", whole("/b2/t1/m/v.dav"));

		// closed through the open that takes the big-file flag, the next upload starts a new file
		CloudFile close = adapter().createFile(CloudOperator.MULTIPART_CLOSE, P, "", false, "/b2/m/w.dav");
		cm.uploadByMultipart("/b2/m/w.dav", in("01"), 2, P, "dav");
		// The second adapter's file closes w.dav through open with the CLOSE mode and the flag
		// set, instead of through closeFile.
		close.open("/b2/m/w.dav", CloudMode.CLOSE, true);
		close.close();
		// The offset restarts at 0, which shows the close also took effect for the manager's own
		// adapter.
		assertEquals("/b2/t1/m/w.dav-0_2.dav", cm.uploadByMultipart("/b2/m/w.dav", in("ab"), 2, P, "dav"));
		// Closes the new file so that it does not stay open.
		cm.closeFile("/b2/m/w.dav", P);
	}

	private static EfsAdapter adapter() throws CloudException {
		EfsAdapter adapter = new EfsAdapter();
		adapter.init(p, null);
		return adapter;
	}

	@Test
	public void uploadOfFailingStreamFails() throws Exception {
		InputStream failing = new SequenceInputStream(in("half"), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		try {
			// Eight bytes are promised but the stream throws after four; the test expects this to
			// surface as a CloudException.
			cm.upload("/b6/f.txt", failing, 8, P, true, "txt", false);
			fail();
		} catch (CloudException expected) {
		}
	}

	@Test
	public void delObjectsByPrefixIgnoresDotsInDirectories() throws Exception {
		// The returned name holds the tag, so the prefix below is cut from it. lastIndexOf finds
		// the dot of .ts, not the one in v1.0, giving a prefix that ends in /v1.0/clip.
		String clip = cm.upload("/b7/v1.0/clip.ts", in("c"), 1, P, true, "ts", false);
		String other = cm.upload("/b7/v1.0/other.ts", in("o"), 1, P, true, "ts", false);
		// a name without an extension is the prefix itself
		assertTrue(cm.delObjectsByPrefix(P, clip.substring(0, clip.lastIndexOf("."))));
		assertFalse(cm.download(clip, new ByteArrayOutputStream(), 0, P));
		assertEquals("o", whole(other));
	}

	@Test
	public void rangeAndSize() throws Exception {
		String name = cm.upload("/b3/r.bin", in("abcdefghij"), 10, P, true, "bin", true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Offset 2 and length 4 of abcdefghij give cdef.
		assertTrue(cm.download(name, os, 2, 4, P));
		assertEquals("cdef", os.toString());
		assertEquals(10, cm.getObjectSize(P, name));
		// streamed from the same offset, size 0 takes the rest of the file
		ChannelSink sink = new ChannelSink();
		cm.downloadBySynCallBack(name, new EfsSynDownLoadCallBack(sink.channel, 0), P, 2);
		assertEquals("cdefghij", new String(sink.awaitLast()));
		ChannelSink plain = new ChannelSink();
		// Without a size argument, the callback streams the whole file.
		cm.downloadBySynCallBack(name, new EfsSynDownLoadCallBack(plain.channel), P);
		assertEquals("abcdefghij", new String(plain.awaitLast()));
	}

	// Deleting again (-80002) and deleting in a missing bucket (-80004) both count as success.
	@Test
	public void deleteObject() throws Exception {
		String name = cm.upload("/b4/d.txt", in("x"), 1, P, true, "txt", false);
		assertTrue(cm.deleteObject(P, name));
		try {
			// getObjectSize throws once the object is gone.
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
