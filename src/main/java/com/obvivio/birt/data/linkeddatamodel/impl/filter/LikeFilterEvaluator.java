/*
 * Decides per row whether the getter's value matches a LIKE pattern, or with isLike false whether
 * it doesn't; the pattern becomes a regular expression once, in the constructor.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

import java.util.regex.Pattern;

/**
 * SQL LIKE: the whole value must match; '%' stands for any run of characters, '_' for one
 * character, and a backslash escapes '%', '_' and itself.
 */
public class LikeFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;
	private Pattern pattern;
	private boolean isLike;

	public LikeFilterEvaluator( IValueGetter variable1, Object pattern, boolean isLike )
	{
		this.variable1 = variable1;
		if ( pattern != null )
			this.pattern = toRegex( pattern.toString( ) );
		this.isLike = isLike;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept( ) throws LinkedDataModelException
	{
		return isLike ? like( ) : !like( );
	}

	private boolean like( ) throws LinkedDataModelException
	{
		Object value = variable1.get( );
		// As in MatchFilterEvaluator, a null value matches only a null pattern.
		if ( value == null )
			return pattern == null;
		if ( pattern == null )
			return false;
		return pattern.matcher( value.toString( ) ).matches( );
	}

	/**
	 * Runs of plain characters are gathered and quoted as one block, so regex signs in the pattern
	 * match only themselves: a\%b_ becomes the quoted a%b then a dot, and matches a%bX.
	 */
	private static Pattern toRegex( String like )
	{
		StringBuilder regex = new StringBuilder( );
		StringBuilder literal = new StringBuilder( );
		for ( int i = 0; i < like.length( ); i++ )
		{
			char c = like.charAt( i );
			// The character after a backslash is taken literally, whatever it is; a backslash at
			// the very end is kept as a literal backslash.
			if ( c == '\\' && i + 1 < like.length( ) )
			{
				literal.append( like.charAt( ++i ) );
				continue;
			}
			if ( c != '%' && c != '_' )
			{
				literal.append( c );
				continue;
			}
			if ( literal.length( ) > 0 )
			{
				regex.append( Pattern.quote( literal.toString( ) ) );
				literal.setLength( 0 );
			}
			regex.append( c == '%' ? ".*" : "." );
		}
		if ( literal.length( ) > 0 )
			regex.append( Pattern.quote( literal.toString( ) ) );
		// DOTALL lets % and _ match line breaks too.
		return Pattern.compile( regex.toString( ), Pattern.DOTALL );
	}
}
