/*
 * Computes a per-group minimum over a target column by comparing dictionary codes (ECodes) and
 * decoding only the smallest one at the end. The constructor wraps the target column in a
 * direct-access cursor and selects a leaf or node fetcher. For each source row, the fetcher moves
 * that shared cursor to the matching target offset or offset range and returns the smallest code
 * found. start must run before a group's first onRow, and finish appends one entry per group to
 * the caller's valueHolder list.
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

public class DirectMin implements IDirectAggregation
{
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	
    /**
     * Smallest ECode in the current group; start sets it to Integer.MAX_VALUE, which getValue
     * treats as an empty group.
     */
    private int minResult;
    
    private MinValueFetcher minValueFetcher;
    private List<Object> valueHolder; 
    /**
     * Records whether onRow has run since start, so the first row's code replaces the initial
     * value without a comparison.
     */
    private boolean isRowAvailable;        

    private interface MinValueFetcher
    {
        int getMinValue( ) throws LinkedDataModelException;
    }

    /**
     * Used when the target column is a leaf. If the target position is at most the source
     * position, it reads the target at the source's own offset; otherwise it scans the inclusive
     * child offset range the data set returns for the source offset.
     */
    private class LeafMinValueFetcher implements MinValueFetcher
    {
        public int getMinValue( ) throws LinkedDataModelException
        {
            // This initial value is always overwritten, since both branches assign min from the
            // target cursor before returning.
            int min = Integer.MAX_VALUE;
            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
        		targetColumn.moveTo( sourceColumn.getCurrentOffset( ));
	        	min = targetColumn.getCurrentECode( );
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
		        min = targetColumn.getCurrentECode( );

	            // The loop begins at start+1 because the code at start seeded min; for codes 7, 3,
	            // 9 at offsets 10 to 12 the result is 3.
	            for ( int i = start+1; i <= end; i++)
		        {
	        		targetColumn.moveTo( i );
		            int eCode = targetColumn.getCurrentECode( );
		            
		            if ( eCode < min )
		                min = eCode;
		        }
            }
            
            return min;
        }
    }

    /**
     * Used when the target column is not a leaf. In the first branch it reads the target at the
     * offset dataSet.getParentNodeOffset maps the source offset to; the range branch is the same
     * as in the leaf fetcher.
     */
    private class NodeMinValueFetcher implements MinValueFetcher
    {
        public int getMinValue( ) throws LinkedDataModelException
        {
            int minValue = Integer.MAX_VALUE;
            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
            	targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
            	                                                  targetColumn.getPosition( ),
            	                                                  sourceColumn.getCurrentOffset( )));
                minValue = targetColumn.getCurrentECode( );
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
		        minValue = targetColumn.getCurrentECode( );

	            for ( int i = start+1; i <= end; i++)
		        {
	        		targetColumn.moveTo( i );
		            int eCode = targetColumn.getCurrentECode( );
		            
		            if ( eCode < minValue )
		              minValue = eCode;
		        }
            }
            
            return minValue;            
        }        
    }    

    public DirectMin( IColumn sourceColumn, IColumnMeta targetColumn, List<Object> valueHolder ) throws LinkedDataModelException
    {
    	this.sourceColumn = sourceColumn;
    	this.dataSet = sourceColumn.getDataSet( );
    	this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );
    	
        if ( this.targetColumn.isLeaf( ))
    		minValueFetcher = new LeafMinValueFetcher( );
        else
    		minValueFetcher = new NodeMinValueFetcher( );
        
        this.valueHolder = valueHolder;        
    }
    
    public void start( )
    {
        minResult = Integer.MAX_VALUE;
        isRowAvailable = false;
    }

    public void finish( )
    {        
        // An unresolvable value still gives this group an entry, null.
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
        // Since the dictionary sorts the values in ascending order, the min value is
        // the value with smallest ECode.
        if ( minResult == Integer.MAX_VALUE )
        	// For empty set, return null
        	return null;   	
        
        return targetColumn.getValueAtEcode( minResult );
    }        
    
    public void onRow( int factor ) throws LinkedDataModelException
    {
    	int currentValue = minValueFetcher.getMinValue( );
        
        // In order to handle empty datasets, we need to use this boolean flag
        // to check if a row is available.
        if ( !isRowAvailable )
        {
            minResult = currentValue;
            isRowAvailable = true;
            return;
        }
        
        // Only a strictly smaller code replaces the result; since the dictionary is in ascending
        // order, a smaller code means a smaller value.
        if ( currentValue < minResult )
            minResult = currentValue;
    }	
}
