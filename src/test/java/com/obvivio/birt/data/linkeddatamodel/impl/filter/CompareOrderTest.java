/*
 * Checks the ordering used by the comparison filter evaluators by wrapping constant values in
 * getters and asking LessThanFilterEvaluator and EqualFilterEvaluator whether they accept. Nulls
 * sort first, numbers of different classes compare by value, and strings compare by characters. A
 * Date and a Timestamp compare by time, and a string against a number throws ClassCastException.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.Test;

import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

/**
 * The value order that filters, joins and sorts rest on, as the comparison filters apply it.
 */
public class CompareOrderTest
{
	private static IValueGetter value( final Object value )
	{
		return new IValueGetter( ) {

			public Object get( )
			{
				return value;
			}
		};
	}

	private static boolean less( Object a, Object b ) throws Exception
	{
		return new LessThanFilterEvaluator( value( a ), value( b ), false ).accept( );
	}

	private static boolean equal( Object a, Object b ) throws Exception
	{
		return new EqualFilterEvaluator( value( a ), value( b ) ).accept( );
	}

	@Test
	public void nullsComeFirstAndEqualEachOther( ) throws Exception
	{
		assertTrue( less( null, -1000 ) );
		assertFalse( less( "a", null ) );
		assertTrue( equal( null, null ) );
	}

	@Test
	public void numbersCompareByValueWhateverTheirClass( ) throws Exception
	{
		assertTrue( equal( 5, 5.0d ) );
		assertTrue( equal( new BigDecimal( "5.00" ), 5L ) );
		assertTrue( less( 4, 4.5f ) );
		// Both values become the same double, so only an exact comparison sees the first as
		// smaller.
		assertTrue( less( Long.MAX_VALUE - 1, new BigDecimal( Long.MAX_VALUE ) ) );
		// Strings compare by character, so the 1 of "10" sorts before 9.
		assertTrue( less( "10", "9" ) );
	}

	@Test
	public void datesCompareWithTheirSubclasses( ) throws Exception
	{
		assertTrue( equal( new Date( 1000 ), new Timestamp( 1000 ) ) );
		assertTrue( less( new Timestamp( 999 ), new Date( 1000 ) ) );
	}

	@Test( expected = ClassCastException.class )
	public void incompatibleTypesCannotBeCompared( ) throws Exception
	{
		less( "5", 5 );
	}
}
