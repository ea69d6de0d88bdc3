/*
 * Maps a date to its day of month (1 to 31 under Gregorian rules) through the inherited calendar;
 * a null date gives -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class DayOfMonthDecorator extends BaseTimeDimensionDecorator{

	public DayOfMonthDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		return c.get(Calendar.DAY_OF_MONTH);
	}

}
