package com.obvivio.birt.data.linkeddatamodel.impl.util;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * A utility class for columns of linked data sets.
 */
public class LinkedDataSetColumnUtil
{
	/**
	 * Checks whether the column is decorated with a date or time part
	 * (year, quarter, month, day of year/month/week, week of month/year,
	 * hour, minute or second).
	 * 
	 * @param node
	 *            the column meta to check
	 * @return true if the column's decorate type is a date or time part
	 */
	public static boolean isDateColumn( IColumnMeta node )
			throws LinkedDataModelException
	{
		// A null decorate type makes this switch throw a NullPointerException instead of returning
		// false.
		switch ( node.getDecorateType( ) )
		{
			case YEAR :
			case QUARTER :
			case MONTH :
			case DAYOFYEAR :
			case DAYOFMONTH :
			case DAYOFWEEK :
			case WEEKOFMONTH :
			case WEEKOFYEAR :
			case HOUR :
			case MINUTE :
			case SECOND :
				return true;
			// Any decorate type not listed above counts as not a date part.
			default :
				return false;
		}
	}
}
