package com.cyridex.base.cloud.storage.pojo;

public enum CloudOffset {

	/**
	 * With no description string, toString returns the constant name, e.g. "SET".
	 */
	SET, CUR, END;
}
