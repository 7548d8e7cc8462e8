// Stand-in for the ONEST SDK's listing entry (only the key).
package com.onest.metainfo;

public class OnestObjectSummary {

	private final String key;

	public OnestObjectSummary(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
