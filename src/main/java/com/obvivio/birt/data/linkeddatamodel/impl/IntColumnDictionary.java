package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;

import org.eclipse.birt.core.data.DataType;

/**
 * Column dictionary whose values are the int codes themselves.
 */
public class IntColumnDictionary implements IColumnDictionary {

	/** The name. */
	private String name;

	/**
	 * Instantiates a new int column dictionary.
	 *
	 * @param name the name
	 */
	public IntColumnDictionary( String name ) {
		this.name = name;
	}

	/**
	 * Returns null when -inf, else the code itself
	 */
	public Object getValue( int prefixCode ) throws LinkedDataModelException {
		// prefixCode is a -inf
		if ( prefixCode == Integer.MIN_VALUE )
			return null;

		// Codes are the values themselves. An actual Integer.MIN_VALUE therefore reads back as
		// null.
		return prefixCode; // other wise is valid prefixCode
	}

	/**
	 * Returns the int value of the number, or -inf for null
	 */
	public int getIndex( Object value ) throws LinkedDataModelException {
		// -inf
		if ( value == null )
			return Integer.MIN_VALUE;

		// Any Number is accepted and narrowed by intValue, so 3.7 maps to 3. A value that is not a
		// Number throws ClassCastException.
		return ( (Number) value ).intValue( );
	}

	/**
	 * Always be Integer type
	 */
	public int getDataType( ) throws LinkedDataModelException {
		return DataType.INTEGER_TYPE;
	}

	/**
	 * Return a negative correspond to "non-sized" column type
	 */
	public int getColumnSize( ) throws LinkedDataModelException {
		return -1;
	}

	/**
	 * Return name of owner as a prefixDictionary name
	 */
	public String getName( ) throws LinkedDataModelException {
		return name;
	}

	/**
	 * Returns the code of the value twice, as both adjacent bounds
	 */
	public int[] getAdjacent( Object value ) throws LinkedDataModelException {

		// assigned to the -inf
		int pc = value == null ? Integer.MIN_VALUE : ( (Integer) value )
				.intValue( );

		// Unlike getIndex, this casts to Integer, so a Long or Double throws ClassCastException.
		return new int[]{
				pc,
				pc
		};

	}

	public Object[] getData( ) throws LinkedDataModelException {
		// There is no value array behind this dictionary to return.
		throw new UnsupportedOperationException( );
	}

	/**
	 * Not supported here.
	 */
	public long getSize( ) throws LinkedDataModelException {
		// Returns 0 because no stored values exist to count.
		return 0;
	}
}
