// Stand-in for the EFS SDK bucket handle: lists the file names kept in memory by EFileSystem.
package com.dahuatech.efs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Bucket {
	private final Map<String, TreeMap<String, File.Data>> lock;
	private final TreeMap<String, File.Data> files;

	Bucket(Map<String, TreeMap<String, File.Data>> lock, TreeMap<String, File.Data> files) {
		this.lock = lock;
		this.files = files;
	}

	/** Names relative to the bucket in [begin, end), sorted, at most max. */
	public List<String> listBucketFile(String begin, String end, int max) {
		List<String> list = new ArrayList<String>();
		if (begin.compareTo(end) >= 0) {
			return list;
		}
		synchronized (lock) {
			for (String name : files.subMap(begin, end).keySet()) {
				if (list.size() >= max) {
					break;
				}
				list.add(name);
			}
		}
		return list;
	}

	public void close() {
		// nothing is held open in memory
	}
}
