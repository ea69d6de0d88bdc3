package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * The one order of values that joins, filters, sorts and aggregations rest on: null first, numbers
 * by value whatever their class, dates with each other, other comparable values by compareTo.
 * The codes of every column dictionary follow this order.
 */
public class CompareUtil
{
	/**
	 * @throws ClassCastException when the two values can't be compared
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compareObject( Object o1, Object o2 )
	{
		if ( o1 == null || o2 == null )
			return o1 == null ? ( o2 == null ? 0 : -1 ) : 1;
		if ( o1 instanceof Number && o2 instanceof Number
				&& o1.getClass( ) != o2.getClass( ) )
			return compareNumber( (Number) o1, (Number) o2 );
		if ( o1 instanceof Date && o2 instanceof Date )
			return Long.compare( ( (Date) o1 ).getTime( ), ( (Date) o2 ).getTime( ) );
		if ( o1 instanceof Comparable
				&& ( o1.getClass( ).isInstance( o2 ) || o2.getClass( ).isInstance( o1 ) ) )
			return ( (Comparable) o1 ).compareTo( o2 );
		throw new ClassCastException( o1.getClass( ).getName( ) + " can't be compared with "
				+ o2.getClass( ).getName( ) );
	}

	private static int compareNumber( Number n1, Number n2 )
	{
		if ( isBig( n1 ) || isBig( n2 ) )
			return toBigDecimal( n1 ).compareTo( toBigDecimal( n2 ) );
		if ( isIntegral( n1 ) && isIntegral( n2 ) )
			return Long.compare( n1.longValue( ), n2.longValue( ) );
		return Double.compare( n1.doubleValue( ), n2.doubleValue( ) );
	}

	private static boolean isBig( Number n )
	{
		return n instanceof BigDecimal || n instanceof BigInteger;
	}

	private static boolean isIntegral( Number n )
	{
		return n instanceof Integer || n instanceof Long || n instanceof Short
				|| n instanceof Byte;
	}

	private static BigDecimal toBigDecimal( Number n )
	{
		if ( n instanceof BigDecimal )
			return (BigDecimal) n;
		if ( n instanceof BigInteger )
			return new BigDecimal( (BigInteger) n );
		if ( isIntegral( n ) )
			return BigDecimal.valueOf( n.longValue( ) );
		return new BigDecimal( n.toString( ) );
	}
}
