/*
 * Three origin constants, SET, CUR and END, carrying no label or other state.
 */
package com.cyridex.base.cloud.storage.pojo;

public enum CloudOffset {

	SET, CUR, END;
}
