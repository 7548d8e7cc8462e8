package org.csource.fastdfs;

import java.io.IOException;
import java.io.InputStream;

// Stand-in for the FastDFS client's upload source: size bytes taken from a stream.
public class UploadStream {
	private final InputStream inputStream;
	private final long size;

	public UploadStream(InputStream inputStream, long size) {
		this.inputStream = inputStream;
		this.size = size;
	}

	byte[] readAll() throws IOException {
		byte[] data = inputStream.readNBytes((int) size);
		if (data.length < size) {
			throw new IOException("upload stream ended after " + data.length + " of " + size + " bytes");
		}
		return data;
	}
}
