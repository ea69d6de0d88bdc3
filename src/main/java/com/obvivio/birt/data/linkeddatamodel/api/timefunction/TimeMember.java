package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.Arrays;

/**
 * A time member: one value per time level, each the calendar field the level's decorator gives
 * (YEAR the year, MONTH 1 to 12, ...). Equality and hash follow the contents of both arrays.
 */
public class TimeMember
{
	private int[] memberValue;
	private IColumnMeta.ColumnDecorator[] levelType;
	
	public TimeMember( int[] memberValue, IColumnMeta.ColumnDecorator[] levelType )
	{
		this.memberValue = memberValue;
		this.levelType = levelType;
	}
	
	public int[] getMemberValue( )
	{
		return memberValue;
	}
	
	public IColumnMeta.ColumnDecorator[] getLevelType( )
	{
		return levelType;
	}
	
	public int hashCode( )
	{
		return Arrays.hashCode( memberValue ) * 31 + Arrays.hashCode( levelType );
	}
	
	public boolean equals( Object other )
	{
		if ( !( other instanceof TimeMember ) )
		{
			return false;
		}
		return Arrays.equals( memberValue, ( (TimeMember) other ).memberValue )
				&& Arrays.equals( levelType, ( (TimeMember) other ).levelType );
	}
}
