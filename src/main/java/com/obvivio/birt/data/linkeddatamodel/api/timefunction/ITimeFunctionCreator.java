/*
 * Factory for time functions keyed by a period name. Two methods produce list-valued functions,
 * and one produces a single-member function that takes an int delta.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

public interface ITimeFunctionCreator {
	public IPeriodsFunction createPeriodsToDateFunction( String periodName, boolean isFromFirst );

	public IPeriodsFunction createTrailingFunction( String periodName, int count );

	public IParallelPeriod createParallelPeriodFunction( String periodName, int delta );
}
