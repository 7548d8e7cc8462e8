package com.cyridex.base.cloud.storage;

import java.util.Random;

/** Test content shared by the backend tests. */
public class TestData {

	/** size random bytes, the same for the same size. */
	public static byte[] bytes(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}
}
