/*
 * Maps a date to its weekday number through the locale calendar. The calendar's time is set first,
 * so each call reads only the given date. A null date gives -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class DayOfWeekDecorator extends BaseTimeDimensionDecorator{

	public DayOfWeekDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		// Always 1 (Sunday) to 7 (Saturday), whatever the locale.
		return c.get(Calendar.DAY_OF_WEEK);
	}

}
