// Stand-in for the ONEST SDK's object metadata (only the content length).
package com.onest.metainfo;

public class ObjectMetadata {

	private long contentLength = -1;

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
}
