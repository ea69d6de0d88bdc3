/*
 * Maps a date to its second within the minute through the locale calendar; a null date yields -1
 * and leaves the calendar unchanged.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.Date;

public class SecondDecorator extends BaseTimeDimensionDecorator{

	public SecondDecorator(ULocale aLocale) {
		super(aLocale);
	}	
	
	@Override
	public int decorate(Date date) {
		if(date == null) return -1;
		c.setTime(date);
		// Ranges 0 to 59.
		return c.get(Calendar.SECOND);
	}

}
