/*
 * Adds to CloudParam one settable root path for local storage, null until setLocalRootPath is
 * called.
 */
package com.cyridex.base.cloud.storage.pojo;

public class LocalParam extends CloudParam {
	
	private String localRootPath;


	public String getLocalRootPath() {
		return localRootPath;
	}


	public void setLocalRootPath(String localRootPath) {
		this.localRootPath = localRootPath;
	}


	}
