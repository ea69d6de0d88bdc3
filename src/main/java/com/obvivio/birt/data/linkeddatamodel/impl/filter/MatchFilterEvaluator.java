/*
 * Accepts rows whose current value, taken as text, contains a regular-expression match; with
 * isMatch false it accepts rows that contain none. The pattern may be a plain Java regex or a
 * JavaScript-style /source/flags literal, and match strips the slashes, maps the flags to Pattern
 * options and then searches with find.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MatchFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;
	private String pattern;
	/**
	 * Compiled on first use and then reused by this instance; group 1 captures the text between
	 * the slashes and group 2 the trailing flag letters.
	 */
	private Pattern s_JSReExprPattern;
	private boolean isMatch;

	// Instantiates a new match filter evaluator
	public MatchFilterEvaluator(IValueGetter variable1, Object pattern, boolean isMatch)
	{
		this.variable1 = variable1;
		if(pattern!=null)
			this.pattern = pattern.toString();
		this.isMatch = isMatch;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		if (isMatch)
		{
			return match(pattern);
		}
		else
		{
			return !match(pattern);
		}
	}

	private Matcher getJSReExprPatternMatcher(String patternStr)
	{
		if(s_JSReExprPattern == null)
		{
			s_JSReExprPattern = Pattern.compile("^/(.*)/([a-zA-Z]*)$");
		}
		return s_JSReExprPattern.matcher(patternStr);
	}
	
	private boolean match(String pattern) throws LinkedDataModelException
	{
		// Supports plain Java regex patterns and JavaScript-style /pattern/flags

		String source = null;
		if(variable1.get()!=null)
			source = variable1.get().toString();
		
		// A null value matches only a null pattern, and a non-null value never matches a null
		// pattern.
		if ( source == null )
		{
			if( pattern == null )
				return true;
			else
				return false;
		}
		if(pattern == null)
			return false;
		
		Matcher m1 = getJSReExprPatternMatcher(pattern);
		int flags = 0;

		// check and get values in pattern source
		if ( m1.matches() )
		{
			// get pattern flags if exists
			String flagStr = pattern.substring( m1.start(2),m1.end(2) );
			// Resolve flags
			for ( int i = 0; i < flagStr.length(); i++ )
			{
				// Example: "/ab+c/gi" yields the source "ab+c" with CASE_INSENSITIVE set. 'g' adds
				// nothing because find already searches the whole text, and any other letter
				// raises an exception.
				switch ( flagStr.charAt( i ) )
				{
					// global, ignore this flag
					case 'g' :
						break;
					// ignore case
					case 'i' :
						flags |= Pattern.CASE_INSENSITIVE;
						break;
					// multi-line
					case 'm' :
						flags |= Pattern.MULTILINE;
						break;
					default :
						throw new LinkedDataModelException( new PatternSyntaxException( source,
								pattern,
								i ) );
				}
			}
			// get pattern source text
			pattern = pattern.substring( m1.start(1),m1.end(1) );
		}

		try
		{
			Matcher m = Pattern.compile( pattern, flags )
					.matcher( source );
			return m.find( );
		}
		catch ( PatternSyntaxException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
}
