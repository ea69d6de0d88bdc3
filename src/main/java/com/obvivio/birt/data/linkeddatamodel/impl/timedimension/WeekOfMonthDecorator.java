/*
 * Maps a date to its week number within the month; week boundaries follow the locale's first day
 * of week and minimal days rules, and null gives -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class WeekOfMonthDecorator extends  BaseTimeDimensionDecorator{

	public WeekOfMonthDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		return c.get(Calendar.WEEK_OF_MONTH);
	}

}
