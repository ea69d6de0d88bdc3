/*
 * Maps a date to its month number through the locale calendar; a null date yields -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class MonthDecorator extends BaseTimeDimensionDecorator{

	public MonthDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		// ICU months start at 0, so adding 1 gives January as 1 and December as 12.
		return c.get(Calendar.MONTH) + 1;
	}

}
