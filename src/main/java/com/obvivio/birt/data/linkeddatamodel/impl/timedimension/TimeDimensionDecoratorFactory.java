/*
 * Turns a column decorator type into the matching date-field decorator for a locale by testing the
 * supported types one after another. A matched type always gets a fresh decorator, which builds
 * its own Calendar in the base constructor, so returned objects share no calendar state.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.ibm.icu.util.ULocale;

public class TimeDimensionDecoratorFactory {
	public static ITimeDimensionDecorator getDecorator(ColumnDecorator type, ULocale locale)
	{
		// Enum constants are compared by identity; a null type matches no branch and falls through
		// to the final null.
		if(type == ColumnDecorator.YEAR){			
			return new YearDecorator(locale);
		}
		else if(type == ColumnDecorator.QUARTER)
		{
			return new QuarterDecorator(locale);			
		}
		else if(type == ColumnDecorator.MONTH)
		{
			return new MonthDecorator(locale);			
		}
		else if(type == ColumnDecorator.DAYOFMONTH)
		{
			return new DayOfMonthDecorator(locale);			
		}
		else if(type == ColumnDecorator.DAYOFWEEK)
		{
			return new DayOfWeekDecorator(locale);			
		}
		else if(type == ColumnDecorator.DAYOFYEAR)
		{
			return new DayOfYearDecorator(locale);			
		}
		else if(type == ColumnDecorator.HOUR)
		{
			return new HourDecorator(locale);			
		}
		else if(type == ColumnDecorator.MINUTE)
		{
			return new MinuteDecorator(locale);			
		}
		else if(type == ColumnDecorator.SECOND)
		{
			return new SecondDecorator(locale);			
		}
		else if(type == ColumnDecorator.WEEKOFMONTH)
		{
			return new WeekOfMonthDecorator(locale);			
		}
		else if(type == ColumnDecorator.WEEKOFYEAR)
		{
			return new WeekOfYearDecorator(locale);			
		}		
		else
		{
			// Any type without a branch here, including null, gives null, so callers must check
			// the result before calling decorate.
			return null;
		}
	}
}
