/*
 * Kinds of storage operation: single and multipart writes, reads, deletes, URL requests and
 * multipart close; toString yields each label.
 */
package com.cyridex.base.cloud.storage.pojo;

public enum CloudOperator {

	WRITE_SINGLE("single file"), WRITE_MULTIPART("multipart file"), READ("read file"),
	DELETE("delete"), GET_URL("get url"), MULTIPART_CLOSE("close file");

	private final String type;

	private CloudOperator(String s) {
		type = s;
	}

	public String toString() {
		return type;
	}

}
