package com.obvivio.birt.data.linkeddatamodel.impl.timefunction;

import com.ibm.icu.util.Calendar;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IParallelPeriod;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IPeriodsFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the time functions over a period level (YEAR, QUARTER, MONTH, WEEKOFYEAR or
 * DAYOFMONTH). Each result keeps the levels of the member it is given.
 */
public class TimeFunctionFactory
{
	/**
	 * From the start of the enclosing period up to and including the member, or with isCurrent
	 * the whole enclosing period, ascending. A period finer than the member gives nothing.
	 */
	public static IPeriodsFunction createPeriodsToDateFunction( ColumnDecorator level,
			boolean isCurrent )
	{
		return new PeriodsToDateFunction( level, isCurrent );
	}
	
	/**
	 * The members of count periods starting at the member, back when count is negative: -3 months
	 * on a month gives it and the 2 before, -30 days on a day gives 30 days.
	 */
	public static IPeriodsFunction createTrailingFunction( ColumnDecorator level, int count )
	{
		return new TrailingFunction( level, count );
	}
	
	/**
	 * The member holding the member's start moved by delta periods.
	 */
	public static IParallelPeriod createParallelPeriodFunction( ColumnDecorator level, int delta )
	{
		return new ParallelPeriodFunction( level, delta );
	}
	
	private static class PeriodsToDateFunction extends AbstractMDX implements IPeriodsFunction
	{
		private ColumnDecorator level;
		private boolean isCurrent;
		
		PeriodsToDateFunction( ColumnDecorator level, boolean isCurrent )
		{
			this.level = level;
			this.isCurrent = isCurrent;
		}
		
		public List<TimeMember> getResult( TimeMember timeMember )
		{
			ColumnDecorator finest = finestLevel( timeMember );
			if ( finest == null || rank( level ) > rank( finest ) )
			{
				return new ArrayList<TimeMember>( );
			}
			Calendar start = TimeMemberUtil.toCalendar( timeMember );
			Calendar bound = start.clone( );
			toPeriodStart( start, level );
			if ( isCurrent )
			{
				bound = start.clone( );
				add( bound, level, 1 );
			}
			else
			{
				bound.add( Calendar.MILLISECOND, 1 );
			}
			return collect( timeMember, start, 1, bound );
		}
	}
	
	private static class TrailingFunction extends AbstractMDX implements IPeriodsFunction
	{
		private ColumnDecorator level;
		private int count;
		
		TrailingFunction( ColumnDecorator level, int count )
		{
			this.level = level;
			this.count = count;
		}
		
		public List<TimeMember> getResult( TimeMember timeMember )
		{
			ColumnDecorator finest = finestLevel( timeMember );
			if ( finest == null )
			{
				return new ArrayList<TimeMember>( );
			}
			// The window is count periods long: from the member's start going forward, back from
			// its end going back.
			Calendar start = TimeMemberUtil.toCalendar( timeMember );
			Calendar bound = start.clone( );
			if ( count < 0 )
			{
				add( bound, finest, 1 );
			}
			add( bound, level, count );
			return collect( timeMember, start, count < 0 ? -1 : 1, bound );
		}
	}
	
	private static class ParallelPeriodFunction extends AbstractMDX implements IParallelPeriod
	{
		private ColumnDecorator level;
		private int delta;
		
		ParallelPeriodFunction( ColumnDecorator level, int delta )
		{
			this.level = level;
			this.delta = delta;
		}
		
		public TimeMember getResult( TimeMember timeMember )
		{
			Calendar c = TimeMemberUtil.toCalendar( timeMember );
			add( c, level, delta );
			return TimeMemberUtil.toMember( timeMember, c );
		}
	}
}
