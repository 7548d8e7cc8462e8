// Stand-in for the EFS SDK client: an in-memory file system, one namespace per address,
// names "bucket/path". The last error is kept per thread.
package com.dahuatech.efs;

import com.dahuatech.efs.constants.EFSFileMode;
import com.dahuatech.efs.constants.EFSOption;
import com.dahuatech.efs.struct.EFSConfig;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class EFileSystem {
	static final int ERR_INVALID = -80001;
	static final int ERR_NO_FILE = -80002;
	static final int ERR_NO_BUCKET = -80004;
	static final int ERR_BUCKET_EXISTS = -80005;

	private static final Map<String, Map<String, TreeMap<String, File.Data>>> stores = new ConcurrentHashMap<String, Map<String, TreeMap<String, File.Data>>>();
	private static final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);

	/** bucket -> (path -> content); every access synchronizes on this map. */
	private Map<String, TreeMap<String, File.Data>> buckets;
	private final Map<EFSOption, Object> options = new EnumMap<EFSOption, Object>(EFSOption.class);

	public boolean init(EFSConfig.ByReference cfg) {
		if (cfg.address == null) {
			setLastError(ERR_INVALID);
			return false;
		}
		buckets = stores.computeIfAbsent(cfg.address, k -> new HashMap<String, TreeMap<String, File.Data>>());
		return true;
	}

	public synchronized boolean setOptions(EFSOption option, Object value) {
		options.put(option, value);
		return true;
	}

	public synchronized Object getOptions(EFSOption option) {
		return options.get(option);
	}

	public static int getLastError() {
		return lastError.get();
	}

	static void setLastError(int code) {
		lastError.set(code);
	}

	public static String getErrorMsg(int code) {
		switch (code) {
		case 0: return "success";
		case ERR_INVALID: return "invalid argument";
		case ERR_NO_FILE: return "file does not exist";
		case ERR_NO_BUCKET: return "bucket does not exist";
		case ERR_BUCKET_EXISTS: return "bucket already exists";
		default: return "unknown error " + code;
		}
	}

	public File openFile(String name, EFSFileMode mode) {
		synchronized (buckets) {
			TreeMap<String, File.Data> files = bucketOf(name);
			if (files == null) {
				return null;
			}
			File.Data data = files.get(pathOf(name));
			if (data == null) {
				setLastError(ERR_NO_FILE);
				return null;
			}
			return new File(data);
		}
	}

	/** Replaces an existing file. n+m (data+parity) and bigFile only shape the real layout; memory ignores them. */
	public File createFile(String name, int n, int m, boolean bigFile) {
		synchronized (buckets) {
			TreeMap<String, File.Data> files = bucketOf(name);
			if (files == null) {
				return null;
			}
			String path = pathOf(name);
			if (path.isEmpty()) {
				setLastError(ERR_INVALID);
				return null;
			}
			File.Data data = new File.Data();
			files.put(path, data);
			return new File(data);
		}
	}

	public boolean removeFile(String name) {
		synchronized (buckets) {
			TreeMap<String, File.Data> files = bucketOf(name);
			if (files == null) {
				return false;
			}
			if (files.remove(pathOf(name)) == null) {
				setLastError(ERR_NO_FILE);
				return false;
			}
			return true;
		}
	}

	public boolean createBucket(String bucketName) {
		synchronized (buckets) {
			if (buckets.containsKey(bucketName)) {
				setLastError(ERR_BUCKET_EXISTS);
				return false;
			}
			buckets.put(bucketName, new TreeMap<String, File.Data>());
			return true;
		}
	}

	public Bucket getBucket(String bucketName) {
		synchronized (buckets) {
			TreeMap<String, File.Data> files = buckets.get(bucketName);
			if (files == null) {
				setLastError(ERR_NO_BUCKET);
				return null;
			}
			return new Bucket(buckets, files);
		}
	}

	/** The bucket named by the first segment, or null with ERR_NO_BUCKET. Caller holds the lock. */
	private TreeMap<String, File.Data> bucketOf(String name) {
		int i = name.indexOf('/');
		TreeMap<String, File.Data> files = buckets.get(i < 0 ? name : name.substring(0, i));
		if (files == null) {
			setLastError(ERR_NO_BUCKET);
		}
		return files;
	}

	private static String pathOf(String name) {
		int i = name.indexOf('/');
		return i < 0 ? "" : name.substring(i + 1);
	}
}
