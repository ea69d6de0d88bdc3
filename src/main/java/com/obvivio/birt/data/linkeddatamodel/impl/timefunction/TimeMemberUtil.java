package com.obvivio.birt.data.linkeddatamodel.impl.timefunction;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IReferenceDate;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeMember;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.ITimeDimensionDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeDimensionDecoratorFactory;

import java.util.Arrays;
import java.util.Date;

/**
 * Converts between time members and dates. A date becomes a member through the same decorators
 * (default locale) that encode the data's time columns, so both always agree.
 */
public class TimeMemberUtil
{
	/**
	 * A member with exactly the given levels: the member's own levels keep their values, the levels
	 * it lacks come from the reference date. Without a reference date, the member itself.
	 */
	public static TimeMember toMember( ColumnDecorator[] levelType,
			IReferenceDate referenceDate, TimeMember member )
	{
		if ( referenceDate == null || referenceDate.getDate( ) == null )
		{
			return member;
		}
		int[] memberValue = new int[levelType.length];
		for ( int i = 0; i < levelType.length; i++ )
		{
			int j = Arrays.asList( member.getLevelType( ) ).indexOf( levelType[i] );
			memberValue[i] = j >= 0 ? member.getMemberValue( )[j]
					: decorate( levelType[i], referenceDate.getDate( ), 0 );
		}
		return new TimeMember( memberValue, levelType );
	}
	
	/**
	 * The member of the like member's levels that holds the calendar's instant; a level that is no
	 * time level keeps the like member's value.
	 */
	static TimeMember toMember( TimeMember like, Calendar c )
	{
		ColumnDecorator[] levelType = like.getLevelType( );
		int[] memberValue = new int[levelType.length];
		for ( int i = 0; i < levelType.length; i++ )
		{
			memberValue[i] = decorate( levelType[i], c.getTime( ), like.getMemberValue( )[i] );
		}
		return new TimeMember( memberValue, levelType );
	}
	
	private static int decorate( ColumnDecorator level, Date date, int other )
	{
		ITimeDimensionDecorator decorator = TimeDimensionDecoratorFactory.getDecorator( level,
				ULocale.getDefault( ) );
		return decorator == null ? other : decorator.decorate( date );
	}
	
	/**
	 * The calendar (default locale) at the member's first instant: a cleared calendar with the
	 * member's fields set, a quarter setting its first month unless a month level is there.
	 */
	static Calendar toCalendar( TimeMember member )
	{
		Calendar c = Calendar.getInstance( ULocale.getDefault( ) );
		c.clear( );
		for ( int i = 0; i < member.getLevelType( ).length; i++ )
		{
			int value = member.getMemberValue( )[i];
			switch ( member.getLevelType( )[i] )
			{
				case YEAR:
					c.set( Calendar.YEAR, value );
					break;
				case QUARTER:
					if ( !c.isSet( Calendar.MONTH ) )
					{
						c.set( Calendar.MONTH, ( value - 1 ) * 3 );
					}
					break;
				case MONTH:
					c.set( Calendar.MONTH, value - 1 );
					break;
				case DAYOFMONTH:
					c.set( Calendar.DAY_OF_MONTH, value );
					break;
				case DAYOFYEAR:
					c.set( Calendar.DAY_OF_YEAR, value );
					break;
				case DAYOFWEEK:
					c.set( Calendar.DAY_OF_WEEK, value );
					break;
				case WEEKOFYEAR:
					c.set( Calendar.WEEK_OF_YEAR, value );
					break;
				case WEEKOFMONTH:
					c.set( Calendar.WEEK_OF_MONTH, value );
					break;
				case HOUR:
					c.set( Calendar.HOUR_OF_DAY, value );
					break;
				case MINUTE:
					c.set( Calendar.MINUTE, value );
					break;
				case SECOND:
					c.set( Calendar.SECOND, value );
					break;
				default:
					break;
			}
		}
		// A week cut by the start of a year or month (late-December days can be week 1 of the next
		// year) begins on the first of its days that still encodes to it.
		for ( int i = 0; i < 6 && !toMember( member, c ).equals( member ); i++ )
		{
			c.add( Calendar.DATE, 1 );
		}
		return c;
	}
}
