// Stand-in for the ONEST SDK's upload result (only the ETag).
package com.onest.metainfo;

public class PutObjectResult {

	private final String eTag;

	public PutObjectResult(String eTag) {
		this.eTag = eTag;
	}

	public String getETag() {
		return eTag;
	}
}
