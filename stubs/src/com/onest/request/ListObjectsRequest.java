// Stand-in for the ONEST SDK's listing request.
package com.onest.request;

/**
 * Mutable listing settings; the page size starts at 1000 until set.
 */
public class ListObjectsRequest {

	private String bucketName;
	private String prefix;
	private String marker;
	private int maxResult = 1000;

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	public int getMaxResult() {
		return maxResult;
	}

	public void setMaxResult(int maxResult) {
		this.maxResult = maxResult;
	}
}
