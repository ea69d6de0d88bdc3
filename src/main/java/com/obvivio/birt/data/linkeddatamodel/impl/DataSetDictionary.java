/*
 * Holds one column dictionary per column position and answers value, ecode, type and size queries
 * by delegating to the dictionary at that position. A name-to-position map built once in the
 * constructor supports lookups by column name.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class DataSetDictionary.
 */
public class DataSetDictionary implements IDataSetDataDictionary {

    /** The col dict. */
    private final IColumnDictionary[] colDict;

    /** The name2 position. */
    private Map<String, Integer> name2Position;

    /**
     * Instantiates a new data set dictionary.
     *
     * @param colDict1 the col dict1
     * @throws LinkedDataModelException the linked data model exception
     */
    public DataSetDictionary( IColumnDictionary[] colDict1 ) throws LinkedDataModelException {
        this.colDict = colDict1;

        name2Position = new HashMap<String, Integer>( );
        for ( int i = 0; i < colDict1.length; i++ ) {
            // With duplicate names the later position overwrites the earlier, so the last column
            // with a name wins.
            name2Position.put( colDict1[i].getName( ), i );
        }
    }

    /**
     * Instantiates a new data set dictionary.
     *
     * @param copy the copy
     * @param name2Position1 the name2 position1
     */
    public DataSetDictionary( IColumnDictionary[] copy,
            Map<String, Integer> name2Position1 ) {
        this.colDict = copy;
        // The map is copied, but the dictionary array is kept by reference and shared with the
        // caller.
        this.name2Position = new HashMap<String, Integer>( name2Position1 );
    }

    /**
     * {@inheritDoc}
     */
    public IColumnDictionary getColumnDictionary( int position ) {
        // Position-based methods index the array directly, so a position outside
        // 0..getColumnCount()-1 throws ArrayIndexOutOfBoundsException.
        return this.colDict[position];
    }

    /**
     * {@inheritDoc}
     */
    public Object getColumnValue( int columnPosition, int index )
            throws LinkedDataModelException {
        return colDict[columnPosition].getValue( index );
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnEcode( int columnPosition, Comparable value )
            throws LinkedDataModelException {
        // Converts a value into its encoded form, the reverse of getColumnValue.
        return colDict[columnPosition].getIndex( value );
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount( ) {
        return colDict.length;
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnType( int position ) throws LinkedDataModelException {
        return colDict[position].getDataType( );
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnValueCount( int columnPosition ) throws LinkedDataModelException {
        return colDict[columnPosition].getColumnSize( );
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnPosition( String name ) throws LinkedDataModelException {
        Object value = name2Position.get( name );
        if ( value == null ) {
            // Unknown names, including null, give -1 rather than an exception.
            return -1;
        }
        return ( (Integer) value ).intValue( );
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnName( int position ) throws LinkedDataModelException {
        return colDict[position].getName( );
    }

    /**
     * {@inheritDoc}
     */
    public int[] getAdjacent( int columnPosition, Comparable value )
            throws LinkedDataModelException {
        return colDict[columnPosition].getAdjacent( value );
    }

    /**
     * {@inheritDoc}
     */
    public long getSize( ) throws LinkedDataModelException {
        // The sizes are summed in a long so that the total does not overflow an int.
        long result = 0;
        for ( IColumnDictionary column : colDict ) {
            result += column.getSize( );
        }
        return result;
    }
}
