// Stand-in for the ONEST SDK's fetched object: its content stream and metadata.
package com.onest.metainfo;

import java.io.InputStream;

public class OnestObject {

	private final InputStream objectContent;
	private final ObjectMetadata objectMetadata;

	public OnestObject(InputStream objectContent, ObjectMetadata objectMetadata) {
		this.objectContent = objectContent;
		this.objectMetadata = objectMetadata;
	}

	public InputStream getObjectContent() {
		return objectContent;
	}

	public ObjectMetadata getObjectMetadata() {
		return objectMetadata;
	}
}
