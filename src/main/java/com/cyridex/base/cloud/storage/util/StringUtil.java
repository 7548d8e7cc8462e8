/*
 * String helpers; stringIsBlank treats only null and "" as blank, so " " is not blank.
 */
package com.cyridex.base.cloud.storage.util;

public class StringUtil {

	public static boolean stringIsBlank(String str) {
		return str == null || "".equals(str);

	}

	/**
	 * Unparsable text returns 0, the same as "0"; null input throws from trim.
	 */
	public static int praseInt(String src) {
		int ret = 0;

		try {
			ret = Integer.parseInt(src.trim());
		} catch (NumberFormatException e) {

		}

		return ret;
	}

	/**
	 * Left-pads with zeros, e.g. appendZero(7, 3) gives "007"; longer values stay unchanged.
	 */
	public static String appendZero(int index, int length) {
		String ret = String.valueOf(index);
		int num = length - ret.length();
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				ret = "0" + ret;
			}
		}

		return ret;
	}

}
