package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import java.util.Date;

public interface ITimeDimensionDecorator {
	/**
	 * Returns one calendar field of the date as an int; what a null date yields varies by
	 * implementation.
	 */
	int decorate(Date date);	
}
