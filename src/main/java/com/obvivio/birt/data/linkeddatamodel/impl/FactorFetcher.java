/*
 * Multiplies the leaf boundary sizes of the non-leaf columns given at construction, then divides
 * that product by one column's size on request. populateOverallFactor must run before getFactor,
 * because getFactor reads the stored product, which stays 0 until then.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;

import java.util.ArrayList;
import java.util.List;

public class FactorFetcher
{
    private int overallFactor = 0;
    private List<IColumn> candidate = new ArrayList<IColumn>( );

    public FactorFetcher( IColumn[] sortedDataSetColumns )
            throws LinkedDataModelException
    {
        for ( IColumn column : sortedDataSetColumns )
            if ( !column.isLeaf( ) )
                candidate.add( column );
    }

    public int populateOverallFactor( ) throws LinkedDataModelException
    {
        overallFactor = 1;
        for ( IColumn column : candidate )
            overallFactor *= getBoundarySize( column );
        return overallFactor;
    }

    private int getBoundarySize( IColumn column )
            throws LinkedDataModelException
    {
        // Null and leaf columns count as size 1, so they leave the product unchanged, and
        // getFactor(null) returns the whole product.
        if ( column == null || column.isLeaf( ) )
            return 1;
        IDataSet dataSet = column.getDataSet( );
        int groupLevel = column.getPosition( );
        int sdsElementPosition = column.getCurrentOffset( );
        return dataSet.getLeafBoundarySize( groupLevel,
                sdsElementPosition );
    }

    /**
     * Returns the overall factor divided by the leaf boundary size of the
     * excluded column.
     * 
     * @param excluded
     * @return
     * @throws LinkedDataModelException
     */
    public int getFactor( IColumn excluded )
            throws LinkedDataModelException
    {
        // With sizes 3 and 4 the product is 12, and excluding the first column gives 12 / 3 = 4.
        return overallFactor / getBoundarySize( excluded );
    }
}
