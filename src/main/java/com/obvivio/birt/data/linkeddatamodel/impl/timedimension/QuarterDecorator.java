/*
 * Maps a date to its calendar quarter through the locale calendar; a null date yields -1.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class QuarterDecorator extends BaseTimeDimensionDecorator{

	public QuarterDecorator(ULocale aLocale) {
		super(aLocale);
	}

	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		// Divides the zero-based month by 3 and adds 1: August is 7, 7 / 3 = 2, so the quarter is
		// 3.
		return c.get(Calendar.MONTH) / 3 + 1;
	}

}
