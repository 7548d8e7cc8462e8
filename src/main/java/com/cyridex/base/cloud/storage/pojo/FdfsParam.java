/*
 * Adds the FastDFS client settings to the shared ones: connect and network timeouts, a charset,
 * the tracker HTTP port, the anti-steal token switch with its secret key, and the tracker
 * addresses.
 */
package com.cyridex.base.cloud.storage.pojo;

public class FdfsParam extends CloudParam {
	private int connectTimeout;
	private int networkTimeout;
	private String charset;
	private int fdfsTrackerHttpPort;
	private boolean antiStealToken;
	private String fdfsSecretKey;
	/**
	 * FdfsTest gives each tracker as host:port. The getter returns this same array, so later
	 * changes to it show through.
	 */
	private String[] trackerServers;

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getNetworkTimeout() {
		return networkTimeout;
	}

	public void setNetworkTimeout(int networkTimeout) {
		this.networkTimeout = networkTimeout;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getFdfsTrackerHttpPort() {
		return fdfsTrackerHttpPort;
	}

	public void setFdfsTrackerHttpPort(int fdfsTrackerHttpPort) {
		this.fdfsTrackerHttpPort = fdfsTrackerHttpPort;
	}

	public boolean isAntiStealToken() {
		return antiStealToken;
	}

	public void setAntiStealToken(boolean antiStealToken) {
		this.antiStealToken = antiStealToken;
	}

	public String getFdfsSecretKey() {
		return fdfsSecretKey;
	}

	public void setFdfsSecretKey(String fdfsSecretKey) {
		this.fdfsSecretKey = fdfsSecretKey;
	}

	public String[] getTrackerServers() {
		return trackerServers;
	}

	public void setTrackerServers(String[] trackerServers) {
		this.trackerServers = trackerServers;
	}
}
