package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import java.util.Date;

public interface ITimeDimensionDecorator {
	/**
	 * Returns one calendar field of the date as an int, 0 or above; a null date yields -1.
	 */
	int decorate(Date date);	
}
