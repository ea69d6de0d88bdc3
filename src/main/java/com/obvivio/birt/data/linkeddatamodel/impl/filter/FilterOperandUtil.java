/*
 * Converts filter operands to the Java class of a target data type before evaluators compare them.
 * Most getters delegate to toSameType. IN operands are flattened from nested arrays before
 * conversion. The top, bottom and percent getters ignore the type and always produce an Integer or
 * a Double.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class FilterOperandUtil
{

	public static Object getEQOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	/**
	 * With a known type, a literal such as "42" for an integer column becomes 42, and the
	 * evaluator then compares like with like.
	 */
	private static Object toSameType( int type, Object value ) throws LinkedDataModelException
	{
		try
		{
			if ( type == -1 )
				return value;
			
			// Aggregation definitions, column metadata and value getters are returned as they are,
			// since they are not literal values to convert.
			if ( value instanceof AggregationDefinition || value instanceof IColumnMeta || value instanceof IValueGetter )
			{
				return value;
			}
			else
			{
				return DataTypeUtil.convert( value, DataType.getClass( type ) );
			}
		}
		catch ( BirtException e )
		{
			// Conversion failures are rethrown wrapped, so a bad literal fails when the evaluator
			// is built, not while rows are filtered.
			throw LinkedDataModelException.wrap( e );
		}
	}

	public static Object getNEOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	public static Object getBetweenOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	public static Object getGTOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	public static Object getGEOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	public static Object getLEOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	/**
	 * Each element is converted, and Object[] elements are flattened first; because the result is
	 * a HashSet, values that become equal after conversion, such as "1" and 1 for an integer type,
	 * collapse into one entry.
	 */
	public static Set getINOperandValue( int type, Set value ) throws LinkedDataModelException
	{
		HashSet oo = new HashSet( );
		for ( Object o : value )
		{
			if( o instanceof Object[] )
			{
				Object[] flattern = flatternMultipleValues( (Object[]) o );
				for ( Object v : flattern )
				{
					oo.add( toSameType( type, v ) );
				}
			}
			else
				oo.add( toSameType( type, o ) );
		}
		return oo;
	}
	
	/**
	 * Recurses into nested arrays, so {1, {2, {3}}} becomes {1, 2, 3}; a null or empty array
	 * yields an empty array, and null elements are kept.
	 */
	private static Object[] flatternMultipleValues(Object[] values)
	{
		if( values == null || values.length == 0 )
			return new Object[0];
		List flattern = new ArrayList( );
		for ( int i = 0; i < values.length; i++ )
		{
			if ( values[i] instanceof Object[] )
			{
				Object[] flatternObj = (Object[])values[i];
				flattern.addAll( Arrays.asList( flatternMultipleValues( flatternObj ) ) );
			}
			else
			{
				flattern.add( values[i] );
			}
		}
		return flattern.toArray( );
	}

	/**
	 * Unlike the IN conversion, elements are not flattened, so an Object[] element is passed to
	 * toSameType as a single value.
	 */
	public static Set getNOTINOperandValue( int type, Set value ) throws LinkedDataModelException
	{
		HashSet oo = new HashSet( );
		for ( Object o : value )
		{
			oo.add( toSameType( type, o ) );
		}
		return oo;
	}

	public static Object getLTOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toSameType( type, value );
	}

	/**
	 * The type argument is ignored; the operand always becomes an Integer.
	 */
	public static Object getTopNOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toIntType( value );
	}

	private static Object toIntType( Object value ) throws LinkedDataModelException
	{
		try
		{
			return DataTypeUtil.convert( value,
			DataType.getClass( DataType.INTEGER_TYPE ) );
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	public static Object getBottomNOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toIntType( value );
	}

	/**
	 * The type argument is ignored; the percentage always becomes a Double.
	 */
	public static Object getTopPercentOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toDoubleType( value );
	}

	private static Object toDoubleType( Object value ) throws LinkedDataModelException
	{
		try
		{
			return DataTypeUtil.convert( value,
			DataType.getClass( DataType.DOUBLE_TYPE ) );
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	public static Object getBottomPercentOperandValue( int type, Object value ) throws LinkedDataModelException
	{
		return toDoubleType( value );
	}
}
