package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation;

import java.util.List;

/**
 * Sample standard deviation over numeric target values, built from running count, sum and sum of
 * squares. Null values are skipped and are not counted.
 */
public class DirectStdDev implements IDirectAggregation
{
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;    
    
    private StdDevValueFetcher stdDevValueFetcher;
    private List<Object> valueHolder; 

    private double sum;
    private double squareSum;
    private int count;

    private interface StdDevValueFetcher
    {
        void getStdDevValue( StdDevResult result ) throws LinkedDataModelException;
    }
    
    /**
     * Holds one row's contribution. A new instance is made per row, so fetchers may either assign
     * or add to its fields.
     */
    private class StdDevResult 
    {
        public double sum = 0;
        public double squareSum = 0;
        public int count = 0;
    }
    
    private class LeafStdDevValueFetcher implements StdDevValueFetcher
    {
        public void getStdDevValue( StdDevResult result ) throws LinkedDataModelException
        {
            // A target at or below the source position has exactly one value for this row. A null
            // value leaves the result empty, with count 0.
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
        		targetColumn.moveTo( sourceColumn.getCurrentOffset( ));
                if ( targetColumn.getCurrentValue( ) == null )
                    return;
                // A value that is not a Number fails here with a ClassCastException.
                double num = ((Number) targetColumn.getCurrentValue( )).doubleValue( );
                result.sum = num;
                result.squareSum = num * num;
                result.count = 1;
            }
            else
            {
                int start =
                    dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
                                                        sourceColumn.getPosition( ),
                                                        sourceColumn.getCurrentOffset( ));

                int end =
                    dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                                                      sourceColumn.getPosition( ),
                                                      sourceColumn.getCurrentOffset( ));
                
                int nullCount = 0;

                for ( int i = start; i <= end; i++ )
                {
            		targetColumn.moveTo( i );
                    if ( targetColumn.getCurrentValue( ) == null )
                    {
                        nullCount++;
                        continue;
                    }
                    double num =
                        ((Number) targetColumn.getCurrentValue( )).doubleValue( );
                    result.sum += num;
                    result.squareSum += num * num;
                }
                
                // Nulls are taken out of count, so they do not affect the mean or the variance.
                result.count = end - start + 1 - nullCount;
            }
        }
    }
    
    private class NodeStdDevValueFetcher implements StdDevValueFetcher
    {
        public void getStdDevValue( StdDevResult result ) throws LinkedDataModelException
        {            
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ))
            {
            	targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
            	                                                  targetColumn.getPosition( ),
            	                                                  sourceColumn.getCurrentOffset( )));
                if ( targetColumn.getCurrentValue( ) == null )
                    return;
                
                double num =
                    ((Number) targetColumn.getCurrentValue( )).doubleValue( );
                // A leaf source row stands for one occurrence of the ancestor's value.
                if ( sourceColumn.isLeaf( ))
                {
                    result.sum = num;
                    result.squareSum = num * num;
                    result.count = 1;
                }
                else
                {
                    // A non-leaf source row stands for leafCount leaves that all share the
                    // ancestor's value. For example, 3 over 4 leaves adds sum 12, squareSum 36 and
                    // count 4.
                    int leafCount =
                        dataSet.getLeafBoundarySize( sourceColumn.getPosition( ),
                                                     sourceColumn.getCurrentOffset( ));
                    // What we want is the sum of x^2, simply add num * num,
                    // for each iteration, is wrong.
                    result.sum += num * leafCount;
                    result.squareSum += num * num * leafCount;
                    result.count = leafCount;
                }
            }
            else
            {
                int start =
                    dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
                                                        sourceColumn.getPosition( ),
                                                        sourceColumn.getCurrentOffset( ));

                int end =
                    dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                                                      sourceColumn.getPosition( ),
                                                      sourceColumn.getCurrentOffset( ));

                // Each child node is weighted by the number of leaves in its own range.
                for ( int i = start; i <= end; i++ )
                {
                    targetColumn.moveTo( i );
                    
                    int leafStart =
                        dataSet.getLeafNodeStartingOffset( targetColumn.getPosition( ),
                                                           i );

                    int leafEnd =
                        dataSet.getLeafNodeEndingOffset( targetColumn.getPosition( ),
                                                         i );                    
                    
                    // Every leaf below the node carries the node's value.
                    int nullCount = 0;
                    for ( int j = leafStart; j <= leafEnd; j++ )
                    { 
                        if ( targetColumn.getCurrentValue( ) == null )
                        {
                            nullCount++;
                            continue;
                        }
                            
                        double num =
                            ((Number) targetColumn.getCurrentValue( )).doubleValue( );
                        result.sum += num;
                        result.squareSum += num * num;
                    }
                    // The count adds up across the children instead of being assigned.
                    result.count += leafEnd - leafStart + 1 - nullCount;
                }
            }
        }
    }

    public DirectStdDev( IColumn sourceColumn, IColumnMeta targetColumn, List<Object> valueHolder ) throws LinkedDataModelException
    {
    	this.sourceColumn = sourceColumn;
    	this.dataSet = sourceColumn.getDataSet( );
    	this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );    	

        if ( this.targetColumn.isLeaf( ))
    		stdDevValueFetcher = new LeafStdDevValueFetcher( );
        else
    		stdDevValueFetcher = new NodeStdDevValueFetcher( );
        
        this.valueHolder = valueHolder;        
    }
    
    /**
     * Call this before the first onRow.
     */
    public void start( ) throws LinkedDataModelException
    {
        squareSum = 0;
        sum = 0;
        count = 0;
    }

    public void finish( ) throws LinkedDataModelException
    {
        // Calculate StdDev value.
        if ( count <= 1 )
        	valueHolder.add( null );
        else
        	valueHolder.add( Double.valueOf(
                    Math.sqrt( ( count * squareSum - sum * sum ) / ( (double) count * ( count - 1 )))));
    }

    /**
     * factor counts the row that many times, scaling all three totals.
     */
    public void onRow( int factor ) throws LinkedDataModelException
    {
        StdDevResult result = new StdDevResult( );
        stdDevValueFetcher.getStdDevValue( result );
        sum += factor * result.sum;
        squareSum += factor * result.squareSum;
        count += factor * result.count;
    }
}
