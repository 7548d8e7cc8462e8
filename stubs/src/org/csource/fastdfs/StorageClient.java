/*
 * Keeps every uploaded file in one static map shared by all instances, keyed by group and remote
 * name. A missing file gives status 2 from modify, set-metadata and delete, and an IOException
 * from the reads.
 */
package org.csource.fastdfs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.csource.common.NameValuePair;

// Stand-in for the FastDFS storage client. One static in-memory store, keyed by "group/remote",
// plays the storage servers; the tracker and storage handles are not needed.
public class StorageClient {
	public static final byte STORAGE_SET_METADATA_FLAG_MERGE = 'M';
	private static final int ENOENT = 2;
	private static final int CHUNK = 8 * 1024;
	private static final Map<String, StoredFile> STORE = new HashMap<>();
	private static final AtomicLong SEQ = new AtomicLong();

	private static class StoredFile {
		byte[] data;
		Map<String, String> meta = new LinkedHashMap<>();
	}

	/**
	 * Both handles are ignored here.
	 */
	public StorageClient(TrackerServer trackerServer, StorageServer storageServer) {
	}

	public String[] upload_appender_file(String group, long size, UploadStream stream, String ext,
			NameValuePair[] meta) throws IOException {
		StoredFile file = new StoredFile();
		file.data = stream.readAll();
		putMeta(file, meta);
		String groupName = group == null ? "group1" : group;
		// The third upload in the process with ext jpg is named M00/00/00/F00000003.jpg; the size
		// argument is ignored and the stream's own size counts.
		String remote = String.format("M00/00/00/F%08X", SEQ.incrementAndGet())
				+ (ext == null || ext.isEmpty() ? "" : "." + ext);
		synchronized (STORE) {
			STORE.put(groupName + "/" + remote, file);
		}
		return new String[] { groupName, remote };
	}

	public int modify_file(String group, String remote, long offset, long size, UploadStream stream)
			throws IOException {
		byte[] part = stream.readAll();
		synchronized (STORE) {
			StoredFile file = STORE.get(group + "/" + remote);
			if (file == null) {
				return ENOENT;
			}
			// Writing past the end grows the file and zero-fills any gap.
			if (offset + size > file.data.length) {
				file.data = Arrays.copyOf(file.data, (int) (offset + size));
			}
			System.arraycopy(part, 0, file.data, (int) offset, part.length);
			return 0;
		}
	}

	public int set_metadata(String group, String remote, NameValuePair[] meta, byte flag) {
		synchronized (STORE) {
			StoredFile file = STORE.get(group + "/" + remote);
			if (file == null) {
				return ENOENT;
			}
			if (flag != STORAGE_SET_METADATA_FLAG_MERGE) {
				file.meta.clear();
			}
			putMeta(file, meta);
			return 0;
		}
	}

	public NameValuePair[] get_metadata(String group, String remote) throws IOException {
		synchronized (STORE) {
			return find(group, remote).meta.entrySet().stream()
					.map(e -> new NameValuePair(e.getKey(), e.getValue())).toArray(NameValuePair[]::new);
		}
	}

	public byte[] download_file(String group, String remote) throws IOException {
		synchronized (STORE) {
			return find(group, remote).data.clone();
		}
	}

	public byte[] download_file(String group, String remote, long offset, long size) throws IOException {
		synchronized (STORE) {
			byte[] data = find(group, remote).data;
			if (offset > data.length) {
				throw new IOException("offset " + offset + " beyond file size " + data.length);
			}
			return Arrays.copyOfRange(data, (int) offset, (int) Math.min(data.length, offset + size));
		}
	}

	public int download_file(String group, String remote, DownloadCallback callback) throws IOException {
		byte[] data = download_file(group, remote);
		for (int pos = 0; pos < data.length; pos += CHUNK) {
			int bytes = Math.min(CHUNK, data.length - pos);
			int ret = callback.recv(data.length, Arrays.copyOfRange(data, pos, pos + bytes), bytes);
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}

	public int delete_file(String group, String remote) {
		synchronized (STORE) {
			return STORE.remove(group + "/" + remote) == null ? ENOENT : 0;
		}
	}

	private static StoredFile find(String group, String remote) throws IOException {
		StoredFile file = STORE.get(group + "/" + remote);
		if (file == null) {
			throw new IOException("file not exist, errno " + ENOENT + ": " + group + "/" + remote);
		}
		return file;
	}

	private static void putMeta(StoredFile file, NameValuePair[] meta) {
		if (meta != null) {
			for (NameValuePair pair : meta) {
				file.meta.put(pair.getName(), pair.getValue());
			}
		}
	}
}
