package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The Class DataSetUtility.
 */
public class DataSetUtility {
    
    /**
     * Gets the data.
     *
     * @param dataSet the data set
     * @return the data
     * @throws LinkedDataModelException the linked data model exception
     */
    public static int[][][] getData( IDataSet dataSet )
            throws LinkedDataModelException {
        // Works only for DataSet instances; any other IDataSet throws ClassCastException. The
        // arrays are returned as-is, in the order values, children, parents.
        int[][] values = ( (DataSet) dataSet ).values;
        int[][] children = ( (DataSet) dataSet ).childOffsets;
        int[][] parents = ( (DataSet) dataSet ).parentOffsets;

        return new int[][][]{
                values, children, parents
        };
    }
    
    /**
     * Gets the dictionary column.
     *
     * @param dataSet the data set
     * @param columnPosition the column position
     * @return the dictionary column
     * @throws LinkedDataModelException the linked data model exception
     */
    public static Object[] getDictionaryColumn( IDataSet dataSet, int columnPosition )
            throws LinkedDataModelException
    {
        IDataSetDataDictionary dict = dataSet.getDictionary( );
        
        // A DataSetDictionary supplies the column data directly. Other dictionaries fall back to
        // collecting the values below.
        if( dict instanceof DataSetDictionary )
        {
            DataSetDictionary dictionary = ( DataSetDictionary ) dict;
            IColumnDictionary colDict = dictionary.getColumnDictionary( columnPosition );
            return colDict.getData( );
        }
        
        // Decodes every ecode, drops duplicates through the set, and sorts the result. The values
        // must therefore be mutually Comparable.
        Set data = new HashSet();
        int[] ecodes = dataSet.getColumnData( columnPosition );
        for( int i : ecodes )
            data.add( dict.getColumnValue( columnPosition, i ) );
        
        Object[] values = new ArrayList(data).toArray( );
        Arrays.sort( values );
        
        return values;
    }
}
