package org.csource.fastdfs;

import java.io.IOException;

// Stand-in for the FastDFS tracker client: connects to the trackers set in ClientGlobal.
public class TrackerClient {

	public TrackerServer getConnection() throws IOException {
		String[] servers = ClientGlobal.getTrackerServers();
		if (servers == null || servers.length == 0) {
			throw new IOException("no tracker server, ClientGlobal not initialised");
		}
		return new TrackerServer();
	}
}
