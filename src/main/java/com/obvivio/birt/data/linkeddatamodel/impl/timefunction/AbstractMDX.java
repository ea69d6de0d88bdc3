package com.obvivio.birt.data.linkeddatamodel.impl.timefunction;

import com.ibm.icu.util.Calendar;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ReferenceDate;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeMember;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the time functions: holds the reference date and the calendar arithmetic the functions
 * share. A member is worked on as the ICU calendar at its first instant (TimeMemberUtil).
 */
public abstract class AbstractMDX
{
	private ReferenceDate referenceDate;
	
	public void setReferenceDate( ReferenceDate referenceDate )
	{
		this.referenceDate = referenceDate;
	}
	
	public ReferenceDate getReferenceDate( )
	{
		return referenceDate;
	}
	
	/**
	 * Orders the time levels from coarse to fine: year 0, quarter 1, month 2, weeks 3, days 4,
	 * hour 5, minute 6, second 7; -1 for a level that is no time level.
	 */
	protected static int rank( ColumnDecorator level )
	{
		switch ( level )
		{
			case YEAR:
				return 0;
			case QUARTER:
				return 1;
			case MONTH:
				return 2;
			case WEEKOFYEAR:
			case WEEKOFMONTH:
				return 3;
			case DAYOFMONTH:
			case DAYOFYEAR:
			case DAYOFWEEK:
				return 4;
			case HOUR:
				return 5;
			case MINUTE:
				return 6;
			case SECOND:
				return 7;
			default:
				return -1;
		}
	}
	
	/**
	 * The finest time level of the member, null when it has none.
	 */
	protected static ColumnDecorator finestLevel( TimeMember member )
	{
		ColumnDecorator finest = null;
		for ( ColumnDecorator level : member.getLevelType( ) )
		{
			if ( rank( level ) >= 0 && ( finest == null || rank( level ) > rank( finest ) ) )
			{
				finest = level;
			}
		}
		return finest;
	}
	
	/**
	 * Moves the calendar by amount units of the level (a quarter is 3 months, a week 7 days).
	 */
	protected static void add( Calendar c, ColumnDecorator level, int amount )
	{
		switch ( level )
		{
			case YEAR:
				c.add( Calendar.YEAR, amount );
				break;
			case QUARTER:
				c.add( Calendar.MONTH, 3 * amount );
				break;
			case MONTH:
				c.add( Calendar.MONTH, amount );
				break;
			case WEEKOFYEAR:
			case WEEKOFMONTH:
				c.add( Calendar.DATE, 7 * amount );
				break;
			case HOUR:
				c.add( Calendar.HOUR_OF_DAY, amount );
				break;
			case MINUTE:
				c.add( Calendar.MINUTE, amount );
				break;
			case SECOND:
				c.add( Calendar.SECOND, amount );
				break;
			default:
				c.add( Calendar.DATE, amount );
		}
	}
	
	/**
	 * Moves the calendar back to the first instant of the enclosing period; a week starts on the
	 * locale's first day of the week.
	 */
	protected static void toPeriodStart( Calendar c, ColumnDecorator period )
	{
		if ( rank( period ) == 3 )
		{
			c.add( Calendar.DATE, -( ( c.get( Calendar.DAY_OF_WEEK ) - c.getFirstDayOfWeek( ) + 7 ) % 7 ) );
		}
		else if ( rank( period ) < 3 )
		{
			int month = c.get( Calendar.MONTH );
			c.set( Calendar.DATE, 1 );
			c.set( Calendar.MONTH, period == ColumnDecorator.YEAR ? 0
					: ( period == ColumnDecorator.QUARTER ? month / 3 * 3 : month ) );
		}
		c.set( Calendar.HOUR_OF_DAY, 0 );
		c.set( Calendar.MINUTE, 0 );
		c.set( Calendar.SECOND, 0 );
		c.set( Calendar.MILLISECOND, 0 );
	}
	
	/**
	 * The members of the like member's levels met stepping from cur in the direction (1 or -1):
	 * forward while cur is before bound, backward while the end of the step at cur is after bound.
	 * Weeks are stepped day by day, as the start of a month or year can cut one into two members;
	 * each member is listed once, in the order met.
	 */
	protected static List<TimeMember> collect( TimeMember like, Calendar cur, int direction,
			Calendar bound )
	{
		ColumnDecorator step = finestLevel( like );
		if ( rank( step ) == 3 )
		{
			step = ColumnDecorator.DAYOFMONTH;
		}
		Set<TimeMember> result = new LinkedHashSet<TimeMember>( );
		Calendar end = cur.clone( );
		add( end, step, 1 );
		while ( direction > 0 ? cur.before( bound ) : end.after( bound ) )
		{
			result.add( TimeMemberUtil.toMember( like, cur ) );
			add( cur, step, direction );
			add( end, step, direction );
		}
		return new ArrayList<TimeMember>( result );
	}
}
