package com.cyridex.base.cloud.storage.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The date amount units of calendarField from now, e.g. (Calendar.SECOND, 3600) is an hour on.
	 */
	public static Date getExpireDate(int calendarField, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(calendarField, amount);
		return calendar.getTime();
	}
}
