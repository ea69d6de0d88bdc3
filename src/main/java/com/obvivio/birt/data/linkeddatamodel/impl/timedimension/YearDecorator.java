package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

/**
 * Directly return value of year
 */
public class YearDecorator extends BaseTimeDimensionDecorator {

	public YearDecorator(ULocale aLocale)
	{
		super(aLocale);
	}
	
	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		// The year is taken from the calendar system the locale selects.
		return c.get(Calendar.YEAR);
	}

}
