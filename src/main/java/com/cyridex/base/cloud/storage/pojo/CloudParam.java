/*
 * Carries the settings every backend shares: a root directory, the private and public bucket
 * names, a tag and the backend type. Backend subclasses add their own fields; unset strings stay
 * null and nothing here checks the values.
 */
package com.cyridex.base.cloud.storage.pojo;

public class CloudParam {
	private String cloudRootDir;
	private String privateBucket;
	private String publicBucket;
	private String cloudTag;
	private CloudType cloudType;

	public String getCloudRootDir() {
		return cloudRootDir;
	}

	public void setCloudRootDir(String cloudRootDir) {
		this.cloudRootDir = cloudRootDir;
	}

	public String getPrivateBucket() {
		return privateBucket;
	}

	public void setPrivateBucket(String privateBucket) {
		this.privateBucket = privateBucket;
	}

	public String getPublicBucket() {
		return publicBucket;
	}

	public void setPublicBucket(String publicBucket) {
		this.publicBucket = publicBucket;
	}

	public String getCloudTag() {
		return cloudTag;
	}

	public void setCloudTag(String cloudTag) {
		this.cloudTag = cloudTag;
	}

	public void setCloudType(CloudType cloudType) {
		this.cloudType = cloudType;
	}
}
