package org.csource.fastdfs;

// Stand-in for the FastDFS client's download callback: receives the file in chunks; a non-zero
// return stops the download.
public interface DownloadCallback {
	int recv(long fileSize, byte[] data, int bytes);
}
