/*
 * Adds an access key id, a secret access key and an endpoint to the shared settings for the OSS
 * backend; these are plain fields, and unset ones stay null.
 */
package com.cyridex.base.cloud.storage.pojo;

public class OssParam extends CloudParam {
	private String accessKeyId;
	private String secretAccessKey;
	private String endPoint;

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

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}
}
