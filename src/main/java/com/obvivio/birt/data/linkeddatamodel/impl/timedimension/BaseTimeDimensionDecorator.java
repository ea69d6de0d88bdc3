/*
 * Abstract base for date decorators; subclasses read one date field from an ICU Calendar created
 * once from the given locale.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

public abstract class BaseTimeDimensionDecorator implements ITimeDimensionDecorator {
	
	protected Calendar c;
	
	public BaseTimeDimensionDecorator(ULocale aLocale)
	{
		c = Calendar.getInstance(aLocale);
	}
}
