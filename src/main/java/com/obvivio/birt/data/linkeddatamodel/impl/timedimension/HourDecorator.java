package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class HourDecorator extends BaseTimeDimensionDecorator{

	public HourDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		// 24-hour clock, 0 to 23, in the calendar's default time zone.
		return c.get(Calendar.HOUR_OF_DAY);
	}

}
