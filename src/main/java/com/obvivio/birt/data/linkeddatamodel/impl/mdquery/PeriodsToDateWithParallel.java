/*
 * Composes two time functions: the given member is first moved by the parallel period, and the
 * periods function then expands the moved member into its list of members.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IParallelPeriod;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IPeriodsFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeMember;

import java.util.List;

/**
 * Shifts the member by the parallel period first, then applies the periods function to the result.
 */
public class PeriodsToDateWithParallel implements IPeriodsFunction
{
	private IParallelPeriod parallelPeriod;
	private IPeriodsFunction periodsFunction;
	
	public PeriodsToDateWithParallel( IParallelPeriod parallelPeriod,
			IPeriodsFunction periodsFunction )
	{
		this.parallelPeriod = parallelPeriod;
		this.periodsFunction = periodsFunction;
	}
	
	public List<TimeMember> getResult( TimeMember timeMember )
	{
		// The order matters: the periods are taken around the shifted member, not shifted after
		// they are expanded.
		return periodsFunction.getResult( parallelPeriod.getResult( timeMember ) );
	}
}
