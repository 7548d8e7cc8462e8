/*
 * Carries the settings passed to ClientGlobal.init; only the tracker servers can be read back, so
 * the other values are stored but unused in this stub.
 */
package org.csource.fastdfs;

// Stand-in for the FastDFS client's global settings, filled by FdfsAdapter and kept by ClientGlobal.
public class FdfsInitParam {
	private int networkTimeout;
	private int connectTimeout;
	private String[] trackerServers;
	private String charset;
	private boolean antiStealToken;
	private int fdfsTrackerHttpPort;
	private String fdfsSecretKey;

	public void setNetworkTimeout(int networkTimeout) {
		this.networkTimeout = networkTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setTrackerServers(String[] trackerServers) {
		this.trackerServers = trackerServers;
	}

	public String[] getTrackerServers() {
		return trackerServers;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setAntiStealToken(boolean antiStealToken) {
		this.antiStealToken = antiStealToken;
	}

	public void setFdfsTrackerHttpPort(int fdfsTrackerHttpPort) {
		this.fdfsTrackerHttpPort = fdfsTrackerHttpPort;
	}

	public void setFdfsSecretKey(String fdfsSecretKey) {
		this.fdfsSecretKey = fdfsSecretKey;
	}
}
