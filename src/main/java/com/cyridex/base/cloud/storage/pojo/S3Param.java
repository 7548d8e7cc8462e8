/*
 * Adds an access key id, a secret access key and a region to the shared settings for the S3
 * backend; these are plain fields, and unset ones stay null.
 */
package com.cyridex.base.cloud.storage.pojo;

public class S3Param extends CloudParam {
	private String accessKeyId;
	private String secretAccessKey;
	private String region;

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}
}
