/*
 * Describes a time period by its unit type, a count of units and a current flag.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

public interface ITimePeriod {
	public int countOfUnit( );

	public TimePeriodType getType( );

	public boolean isCurrent( );
}
