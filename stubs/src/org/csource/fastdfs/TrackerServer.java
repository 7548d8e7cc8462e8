package org.csource.fastdfs;

import java.io.IOException;

// Stand-in for the FastDFS client's tracker connection; the in-memory storage needs no socket.
public class TrackerServer {

	public void close() throws IOException {
	}
}
