/*
 * Adds what the EFS backend needs to the shared settings: addresses and port, login, a rule
 * string, log settings, and buffer and concurrency sizes. These are plain fields with no checks;
 * unset numbers stay 0 and unset strings stay null.
 */
package com.cyridex.base.cloud.storage.pojo;

public class EfsParam extends CloudParam {
	/**
	 * EfsTest passes several addresses as one comma-separated string, with as many comma-separated
	 * tags in the cloud tag. It expects the tag that goes with the address chosen for a bucket to
	 * appear inside stored names.
	 */
	private String ip;
	private int port;
	private String userName;
	private String password;
	private String rule;
	private boolean bigFile;
	private String logDir;
	private int logLevel;
	private int efsConcurrent;
	private int efsBufferSize;
	private int efsSmallFileBufferSize;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public boolean isBigFile() {
		return bigFile;
	}

	public void setBigFile(boolean bigFile) {
		this.bigFile = bigFile;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public int getEfsConcurrent() {
		return efsConcurrent;
	}

	public void setEfsConcurrent(int efsConcurrent) {
		this.efsConcurrent = efsConcurrent;
	}

	public int getEfsBufferSize() {
		return efsBufferSize;
	}

	public void setEfsBufferSize(int efsBufferSize) {
		this.efsBufferSize = efsBufferSize;
	}

	public int getEfsSmallFileBufferSize() {
		return efsSmallFileBufferSize;
	}

	public void setEfsSmallFileBufferSize(int efsSmallFileBufferSize) {
		this.efsSmallFileBufferSize = efsSmallFileBufferSize;
	}
}
