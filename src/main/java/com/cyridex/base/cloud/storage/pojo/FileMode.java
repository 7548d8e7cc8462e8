/*
 * Media file formats M3U, M3U8, DAV and TS; toString gives the lowercase extension text.
 */
package com.cyridex.base.cloud.storage.pojo;

public enum FileMode {
	M3U("m3u"), M3U8("m3u8"), DAV("dav"), TS("ts");


	private final String type;

	private FileMode(String s) {
		type = s;
	}

	public String toString() {
		return type;
	}

}
