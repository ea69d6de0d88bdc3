/*
 * Computes a per-group sum of a numeric target column, reading real values rather than dictionary
 * codes. The constructor builds a direct-access cursor on the target column, picks a leaf or node
 * fetcher and caches both column positions. For each source row, the fetcher moves the shared
 * cursor over the matching target offset or offset range and returns a partial sum, which onRow
 * scales by the row factor. finish appends the total as a Double to the caller's valueHolder list,
 * so a group with no rows yields 0.0.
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

/*
 * NaN handling
 * ------------
 * NaN values get no special treatment: a NaN value propagates through the
 * double arithmetic, so the resulting SUM is NaN.
 */
public class DirectSum implements IDirectAggregation
{
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;

    private SumValueFetcher sumValueFetcher;
    
    /**
     * Running total for the current group; start resets it to 0.
     */
    private double sumResult;
    private List<Object> valueHolder;
    
    // To be used by leaf/node value fetcher
    private int targetColumnPosition;
    /**
     * Cached in the constructor after the fetchers are created; the fetchers read them only when
     * called, so they see the values set here.
     */
    private int sourceColumnPosition; 
    
    private interface SumValueFetcher
    {
        double getSumValue( ) throws LinkedDataModelException;
    }
    
    /**
     * Used when the target column is a leaf. It adds the value at the source's offset when the
     * target position is at most the source position; otherwise it adds every value in the
     * inclusive child offset range, counting nulls as 0.
     */
    private class LeafSumValueFetcher implements SumValueFetcher
    {
        public double getSumValue( ) throws LinkedDataModelException
        {
            double doubleValue = 0;
            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
        		targetColumn.moveTo( sourceColumn.getCurrentOffset( ));
                doubleValue += getCurrentValue( );
            }
            else
            {
				int end = dataSet.getChildNodeEndingOffset( targetColumnPosition,
                                                            sourceColumnPosition,
                                                            sourceColumn.getCurrentOffset( ));

				int start = dataSet.getChildNodeStartingOffset( targetColumnPosition,
						                                     sourceColumnPosition,
						                                     sourceColumn.getCurrentOffset( ));
	            
	            // The loop includes start because doubleValue begins at 0 rather than being seeded
	            // from the first offset; values 1.5, null and 2 at offsets 4 to 6 give 3.5.
	            for ( int i = start ; i <= end; i++)
	            {
	        		targetColumn.moveTo( i );
	                doubleValue += getCurrentValue( );
	            }
            }

            return doubleValue;
        }
    }
    
    /**
     * Used when the target column is not a leaf, so each target value is weighted by a leaf
     * boundary size taken from the data set.
     */
    private class NodeSumValueFetcher implements SumValueFetcher
    {
        public double getSumValue( ) throws LinkedDataModelException
        {
            double doubleValue = 0;
            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
            	targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
                                                                targetColumn.getPosition( ),
                                                                sourceColumn.getCurrentOffset( )));
	            if ( sourceColumn.isLeaf( ))
	            {
	            	doubleValue += getCurrentValue( );
	            }
	            else
	            {
	                // A non-leaf source row covers several leaves, so the single target value is
	                // multiplied by the source row's leaf boundary size; a value of 10 with size 3
	                // adds 30.
	                doubleValue += getCurrentValue( ) * dataSet.getLeafBoundarySize( sourceColumnPosition,
                                                                            sourceColumn.getCurrentOffset( ));
	            }
            }
            else
            {
                int end = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                                                            sourceColumn.getPosition( ),
                                                            sourceColumn.getCurrentOffset( ));
                
                int start = dataSet.getChildNodeStartingOffset( targetColumnPosition,
                                                             sourceColumnPosition,
                                                             sourceColumn.getCurrentOffset( ));
    
                for ( int i = start; i <= end; i++ )
                {
            		targetColumn.moveTo( i );
                    // Each child node's value is weighted by its own leaf boundary size, looked up
                    // with the child offset i.
                    doubleValue += getCurrentValue( ) * dataSet.getLeafBoundarySize( targetColumnPosition,
                                                                             i );
                }
            }

            return doubleValue;
        }
    }

    public DirectSum( IColumn sourceColumn, IColumnMeta targetColumn, List<Object> valueHolder ) throws LinkedDataModelException
    {
    	this.sourceColumn = sourceColumn;
    	this.dataSet = sourceColumn.getDataSet( );
    	this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );    	

        if ( this.targetColumn.isLeaf( ))
    		sumValueFetcher = new LeafSumValueFetcher( );
        else
    		sumValueFetcher = new NodeSumValueFetcher( );
        
        this.valueHolder = valueHolder;
        
        this.targetColumnPosition = this.targetColumn.getPosition( );
        this.sourceColumnPosition = this.sourceColumn.getPosition( );
    }

    public void start( ) throws LinkedDataModelException
    {
        sumResult = 0;
    }

    public void finish( ) throws LinkedDataModelException
    {
        valueHolder.add( Double.valueOf( sumResult ));
    }

    public void onRow( int factor ) throws LinkedDataModelException
    {        
        // The fetcher's partial sum is multiplied by factor before being added; a partial sum of
        // 30 with factor 2 adds 60.
        sumResult += factor * sumValueFetcher.getSumValue( );
    }    

    protected double getCurrentValue( ) throws LinkedDataModelException
    {
        // A value that is not a Number fails this cast with ClassCastException; null is read as 0,
        // so missing values leave the sum unchanged.
        Number number = ((Number)targetColumn.getCurrentValue( ));

        if ( number == null )
            return 0;
        
        return number.doubleValue( );
    }
}
