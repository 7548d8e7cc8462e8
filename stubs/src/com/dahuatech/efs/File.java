// Stand-in for the EFS SDK file handle: reads and writes bytes kept in memory at its own position.
package com.dahuatech.efs;

import com.dahuatech.efs.constants.EFSFileLocation;
import com.dahuatech.efs.struct.EFSFileStat;

import java.util.Arrays;

public class File {
	/** Content of one stored file, shared by every handle on it. */
	static class Data {
		private byte[] bytes = new byte[0];
		private int size;

		synchronized int read(long pos, byte[] buf, int len) {
			if (pos >= size) {
				return -1;
			}
			int n = (int) Math.min(len, size - pos);
			System.arraycopy(bytes, (int) pos, buf, 0, n);
			return n;
		}

		synchronized void write(long pos, byte[] buf, int off, int len) {
			int end = (int) pos + len;
			if (end > bytes.length) {
				bytes = Arrays.copyOf(bytes, Math.max(end, bytes.length * 2));
			}
			System.arraycopy(buf, off, bytes, (int) pos, len);
			size = Math.max(size, end);
		}

		synchronized int size() {
			return size;
		}
	}

	private final Data data;
	private long pos;

	File(Data data) {
		this.data = data;
	}

	/** Bytes read, or -2 at the end of the file. */
	public synchronized int read(byte[] buf, int len) {
		int n = data.read(pos, buf, len);
		if (n < 0) {
			return -2;
		}
		pos += n;
		return n;
	}

	public synchronized int write(byte[] buf, int off, int len) {
		data.write(pos, buf, off, len);
		pos += len;
		return len;
	}

	public synchronized boolean seek(long offset, EFSFileLocation whence) {
		long base = whence == EFSFileLocation.SET ? 0 : whence == EFSFileLocation.CUR ? pos : data.size();
		if (base + offset < 0) {
			EFileSystem.setLastError(EFileSystem.ERR_INVALID);
			return false;
		}
		pos = base + offset;
		return true;
	}

	public boolean close() {
		return true;
	}

	public EFSFileStat getFileStat() {
		EFSFileStat stat = new EFSFileStat();
		stat.totalSize = data.size();
		return stat;
	}
}
