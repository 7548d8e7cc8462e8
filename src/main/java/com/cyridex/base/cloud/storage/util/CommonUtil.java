/*
 * Builds random strings from the 62 ASCII letters and digits, drawing each character from one
 * shared SecureRandom.
 */
package com.cyridex.base.cloud.storage.util;

import java.security.SecureRandom;

public class CommonUtil {

	private static final String NONCE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A random string of length letters and digits.
	 */
	public static String getNonce(int length) {
		// Length 0 gives an empty string; a negative length throws from the StringBuilder
		// constructor.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
		}
		return sb.toString();
	}
}
