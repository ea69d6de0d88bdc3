/*
 * Maps a date to its week of the year under the locale's week rules, so early January can fall in
 * the last week of the previous year.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class WeekOfYearDecorator extends  BaseTimeDimensionDecorator{

	public WeekOfYearDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		// A null date yields -1.
		if(date == null) return -1;
		c.setTime(date);
		return c.get(Calendar.WEEK_OF_YEAR);
	}

}
