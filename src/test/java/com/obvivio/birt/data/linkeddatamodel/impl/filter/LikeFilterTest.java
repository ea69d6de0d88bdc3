/*
 * Tests the LIKE and NOT_LIKE evaluators the factory builds for a selector filter on a string
 * column. Percent matches any run, possibly empty, and underscore exactly one character. The
 * pattern must cover the whole value, a backslash makes the next character literal, and null
 * matches only a null pattern.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.birt.core.data.DataType;
import org.junit.Test;

import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;

/**
 * SQL LIKE and NOT LIKE as a selector filter on a string column gets them from the factory.
 */
public class LikeFilterTest
{
	private static boolean accept( FilterFunction operator, final Object value, Object pattern )
			throws Exception
	{
		// A fresh filter and a getter returning the fixed value are built for each check, so no
		// evaluator state carries over.
		SelectorFilterDefinition filter = new SelectorFilterDefinition(
				new ColumnMeta( null, "name", DataType.STRING_TYPE, 0 ), operator, pattern );
		return FilterEvaluatorFactory.getEvaluator( filter, new IValueGetter( ) {

			public Object get( )
			{
				return value;
			}
		} ).accept( );
	}

	private static boolean like( Object value, Object pattern ) throws Exception
	{
		return accept( FilterFunction.LIKE, value, pattern );
	}

	@Test
	public void percentIsAnyRunAndUnderscoreOneCharacter( ) throws Exception
	{
		assertTrue( like( "abbc", "a%c" ) );
		assertTrue( like( "ac", "a%c" ) );
		assertFalse( like( "abd", "a%c" ) );
		assertTrue( like( "abc", "a_c" ) );
		assertFalse( like( "ac", "a_c" ) );
		assertFalse( like( "abbc", "a_c" ) );
	}

	@Test
	public void theWholeValueMatchesAndOtherCharactersAreLiteral( ) throws Exception
	{
		assertFalse( like( "abc", "b" ) );
		assertFalse( like( "abc", "a.c" ) );
		assertTrue( like( "a.c", "a.c" ) );
		// The Java literal is the pattern 100\%, whose escaped percent matches only a real percent
		// sign.
		assertTrue( like( "100%", "100\\%" ) );
		assertFalse( like( "1000", "100\\%" ) );
		assertFalse( like( "abc", "a\\_c" ) );
		// In pattern terms this is a\\b, an escaped backslash, which matches the three-character
		// value a\b.
		assertTrue( like( "a\\b", "a\\\\b" ) );
	}

	@Test
	public void nullMatchesOnlyANullPatternAndNotLikeNegates( ) throws Exception
	{
		assertTrue( like( null, null ) );
		assertFalse( like( null, "%" ) );
		assertFalse( like( "x", null ) );
		assertTrue( accept( FilterFunction.NOT_LIKE, null, "%" ) );
		assertFalse( accept( FilterFunction.NOT_LIKE, "abc", "a%" ) );
	}
}
