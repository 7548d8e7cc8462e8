// Stand-in for the ONEST SDK's page of an object listing.
package com.onest.metainfo;

import java.util.List;

public class ObjectListing {

	private final List<OnestObjectSummary> objectSummaries;
	private final String nextMarker;

	public ObjectListing(List<OnestObjectSummary> objectSummaries, String nextMarker) {
		this.objectSummaries = objectSummaries;
		this.nextMarker = nextMarker;
	}

	public List<OnestObjectSummary> getObjectSummaries() {
		return objectSummaries;
	}

	/** Null when the listing is complete. */
	public String getNextMarker() {
		return nextMarker;
	}
}
