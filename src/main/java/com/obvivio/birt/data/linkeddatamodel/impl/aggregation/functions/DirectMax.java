/*
 * Computes a per-group maximum over a target column by comparing dictionary codes (ECodes) and
 * decoding only the winning code at the end. The constructor wraps the target column in a
 * direct-access cursor and picks a leaf or node fetcher. For each source row, that fetcher reads
 * the source's current offset, moves the shared target cursor and returns the largest code for
 * that row. The caller is expected to call start, then onRow for each row, then finish, which
 * appends one entry to the shared valueHolder list.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation;

import java.util.List;

public class DirectMax implements IDirectAggregation {
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	
    /**
     * Largest ECode seen in the current group; it only has meaning once isRowAvailable is true,
     * since start resets it to 0.
     */
    private int maxResult;
    
    private MaxValueFetcher maxValueFetcher;
    /**
     * List shared with the caller; finish appends exactly one entry per group, so entries follow
     * the order in which groups finish.
     */
    private List<Object> valueHolder; 
    /**
     * Set by the first onRow of a group; while it is false, getValue returns null instead of
     * decoding the 0 left by start.
     */
    private boolean isRowAvailable;

    private interface MaxValueFetcher
    {
        int getMaxValue( ) throws LinkedDataModelException;
    }

    /**
     * Used when the target column is a leaf. If the target position is at most the source
     * position, it reads the target row at the source's own offset; otherwise it takes the maximum
     * over the inclusive child offset range the data set gives for the source offset.
     */
    private class LeafMaxValueFetcher implements MaxValueFetcher
    {
        public int getMaxValue( ) throws LinkedDataModelException 
        {
            int max = 0;
            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
        		targetColumn.moveTo( sourceColumn.getCurrentOffset( ));
	        	max = targetColumn.getCurrentECode( );
            }
            else
            {
				int start = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
						                                     sourceColumn.getPosition( ),
						                                     sourceColumn.getCurrentOffset( ));
				
				int end = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                                                            sourceColumn.getPosition( ),
                                                            sourceColumn.getCurrentOffset( ));

				targetColumn.moveTo( start );
		        max = targetColumn.getCurrentECode( );

	            // The loop starts at start+1 because the code at start already seeded max; for
	            // start=4, end=6 with codes 2, 5, 3 the result is 5.
	            for ( int i = start+1; i <= end; i++)
		        {
	        		targetColumn.moveTo( i );
		            int eCode = targetColumn.getCurrentECode( );
		            
		            if ( eCode > max )
		                max = eCode;
		        }
            }
            
            return max;
        }
    }

    /**
     * Used when the target column is not a leaf. It differs from the leaf fetcher only in the
     * first branch, which reads the target at the offset dataSet.getParentNodeOffset maps the
     * source offset to.
     */
    private class NodeMaxValueFetcher implements MaxValueFetcher
    {
        public int getMaxValue( ) throws LinkedDataModelException 
        {
            int maxValue = 0;
            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
            	targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
            	                                                  targetColumn.getPosition( ),
            	                                                  sourceColumn.getCurrentOffset( )));
                maxValue = targetColumn.getCurrentECode( );
            }
            else
            {
				int start = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
						                                     sourceColumn.getPosition( ),
						                                     sourceColumn.getCurrentOffset( ));
				
				int end = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                                                            sourceColumn.getPosition( ),
                                                            sourceColumn.getCurrentOffset( ));

				targetColumn.moveTo( start );
		        maxValue = targetColumn.getCurrentECode( );

	            for ( int i = start+1; i <= end; i++)
		        {
	        		targetColumn.moveTo( i );
		            int eCode = targetColumn.getCurrentECode( );
		            
		            if ( eCode > maxValue )
		                maxValue = eCode;
		        }
            }
            
            return maxValue;            
        }        
    }

    public DirectMax( IColumn sourceColumn, IColumnMeta targetColumn, List<Object> valueHolder ) throws LinkedDataModelException
    {
    	this.sourceColumn = sourceColumn;
    	this.dataSet = sourceColumn.getDataSet( );
    	// The cursor is created once and reused; every fetch moves it, so it is left at the last
    	// offset read.
    	this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );
    	
        if ( this.targetColumn.isLeaf( ))
            maxValueFetcher = new LeafMaxValueFetcher( );
        else
            maxValueFetcher = new NodeMaxValueFetcher( );
        
        this.valueHolder = valueHolder;        
    }
    
    public void start( )
    {
        maxResult = 0;
        isRowAvailable = false;
    }

    public void finish( )
    {            
        // If the value cannot be resolved, the group still gets an entry, null.
        try
        {
            valueHolder.add( getValue( ));
        }
        catch ( LinkedDataModelException e )
        {
            valueHolder.add( null );
        }
    }

    public Object getValue( ) throws LinkedDataModelException
    {
        // Since the dictionary sorts the values in ascending order, the max value is
        // the value with largest ECode.
        if ( !isRowAvailable )
            return null;
    	return targetColumn.getValueAtEcode( maxResult );
    }        
    
    public void onRow( int factor ) throws LinkedDataModelException
    {
    	// If the fetcher throws, the exception propagates before the flag or the result changes,
    	// so the group state stays as it was.
    	int currentValue = maxValueFetcher.getMaxValue( );
        
        // In order to handle empty datasets, we need to use this boolean flag
        // to check if a row is available.
        if ( !isRowAvailable )
        {
            maxResult = currentValue;
            isRowAvailable = true;
            return;
        }
        
        if ( currentValue > maxResult )
            maxResult = currentValue;
    }
}
