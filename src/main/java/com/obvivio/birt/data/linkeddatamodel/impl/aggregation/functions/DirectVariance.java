/*
 * Computes the sample variance of a numeric target column for each group fed to it by an
 * aggregation driver. start clears the running sums, onRow is called once per source row with a
 * multiplicity and adds that row's contribution, and finish appends the result to the shared value
 * list. The constructor picks one of two fetchers once, according to whether the target column is
 * a leaf. That fetcher walks the data set from the source column's current offset and reports the
 * sum, sum of squares and non-null count for the row. Null values are skipped and add nothing to
 * any total.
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

public class DirectVariance implements IDirectAggregation
{
    private IDataSet dataSet;
    private IColumn sourceColumn;
    private IDirectAccessColumn targetColumn;
    /**
     * Set once in the constructor and reused for every row, because the leaf-or-node choice
     * depends only on the target column.
     */
    private VarianceValueFetcher varianceValueFetcher;
    /**
     * Shared output list: each finish call appends exactly one entry, either the variance or null.
     */
    private List<Object> valueHolder;
    /**
     * Running totals since the last start; count is the number of non-null values, scaled by
     * multiplicity.
     */
    private double sum;
    private double squareSum;
    private int count;

    public DirectVariance( IColumn column, IColumnMeta targetColumn,
            List<Object> valueHolder ) throws LinkedDataModelException
    {
        this.sourceColumn = column;
        this.dataSet = column.getDataSet( );
        // This direct-access cursor is moved to arbitrary offsets by the fetchers, separately from
        // the source column's own cursor.
        this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );
        if ( this.targetColumn.isLeaf( ) )
        {
            this.varianceValueFetcher = new LeafVarianceValueFetcher( );
        }
        else
        {
            this.varianceValueFetcher = new NodeVarianceValueFetcher( );
        }
        this.valueHolder = valueHolder;
    }

    public void start( ) throws LinkedDataModelException
    {
        // Must run before the first onRow of each group, otherwise totals from the previous group
        // carry over.
        squareSum = 0.0;
        sum = 0.0;
        count = 0;
    }

    public void finish( ) throws LinkedDataModelException
    {
        // Sample variance needs at least two values, so zero or one non-null value yields null
        // instead of a division by zero.
        if ( count > 1 )
        {
            // Computes n*Σx² − (Σx)² over n(n−1). For values 2 and 4, n=2, sum=6 and squareSum=20,
            // giving (40−36)/(2·1)=2.
            valueHolder.add( ( count * squareSum - sum * sum )
                    / ( (double) count * ( count - 1 ) ) );
        }
        else
        {
            valueHolder.add( null );
        }
    }

    public void onRow( int multiplicity ) throws LinkedDataModelException
    {
        // A fresh result starts at zero, so a fetcher that returns early on a null value adds
        // nothing for this row.
        VarianceResult result = new VarianceResult( );
        this.varianceValueFetcher.getVarianceValue( result );
        // Multiplicity scales every total alike: multiplicity 3 with value 5 adds 15 to sum, 75 to
        // squareSum and 3 to count.
        sum = sum + multiplicity * result.sum;
        squareSum = squareSum + multiplicity * result.squareSum;
        count = count + multiplicity * result.count;
    }

    private interface VarianceValueFetcher
    {

        void getVarianceValue( VarianceResult result )
                throws LinkedDataModelException;
    }

    /**
     * Per-row partial totals filled in by a fetcher and folded into the outer totals by onRow.
     */
    private class VarianceResult
    {

        public double sum = 0.0;
        public double squareSum = 0.0;
        public int count = 0;
    }

    private class LeafVarianceValueFetcher implements VarianceValueFetcher
    {

        public void getVarianceValue( VarianceResult result )
                throws LinkedDataModelException
        {
            // When the target's position is not greater than the source's, a single target value
            // sits at the source's current offset. Otherwise the target values for this row span a
            // range of child offsets.
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
            {
                targetColumn.moveTo( sourceColumn.getCurrentOffset( ) );
                if ( targetColumn.getCurrentValue( ) == null )
                {
                    return;
                }
                /*
                cast without check, we only support sum/avg over column of type number at the moment.
                If other type is supported in future, please add checking
                */

                double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                result.sum = value;
                result.squareSum = value * value;
                result.count = 1;
            }
            else
            {
                // Start and end offsets are inclusive, as the loop bound below shows.
                int startingOffset = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                int endingOffset = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                int nullCount = 0;

                for ( int i = startingOffset; i <= endingOffset; i++ )
                {
                    targetColumn.moveTo( i );
                    if ( targetColumn.getCurrentValue( ) == null )
                    {
                        nullCount++;
                        continue;
                    }
                    /*
                    cast without check, we only support sum/avg over column of type number at the moment.
                    If other type is supported in future, please add checking
                    */
                    double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                    result.sum = result.sum + value;
                    result.squareSum = result.squareSum + value * value;

                }
                // Count is the range length minus the skipped nulls; offsets 4..7 with one null
                // give 4−1=3.
                result.count = endingOffset - startingOffset + 1 - nullCount;
            }

        }
    }

    private class NodeVarianceValueFetcher implements VarianceValueFetcher
    {

        public void getVarianceValue( VarianceResult result )
                throws LinkedDataModelException
        {
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
            {
                // The target value for this row is the one at the parent node offset reached from
                // the source's current offset.
                targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
                        targetColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) ) );

                if ( targetColumn.getCurrentValue( ) == null )
                {
                    return;
                }
                /*
                cast without check, we only support sum/avg over column of type number at the moment.
                If other type is supported in future, please add checking
                */
                double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                // A leaf source row stands for one value. A non-leaf source row stands for every
                // leaf under it, so the node value is counted leafBoundarySize times.
                if ( sourceColumn.isLeaf( ) )
                {
                    result.sum = value;
                    result.squareSum = value * value;
                    result.count = 1;
                }
                else
                {
                    int leafBoundarySize = dataSet.getLeafBoundarySize( sourceColumn.getPosition( ),
                            sourceColumn.getCurrentOffset( ) );
                    // For value 3 over 4 leaves this adds 12 to sum and 36 to squareSum, and sets
                    // count to 4.
                    result.sum = result.sum + value * leafBoundarySize;
                    result.squareSum = result.squareSum + value * value
                            * leafBoundarySize;
                    result.count = leafBoundarySize;
                }
            }
            else
            {
                int startingOffset = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                int endingOffset = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                // Each child node of the source row is visited in turn, with the target column
                // moved to node offset i.
                for ( int i = startingOffset; i <= endingOffset; i++ )
                {
                    targetColumn.moveTo( i );
                    int startingLeafOffset = dataSet.getLeafNodeStartingOffset( targetColumn.getPosition( ),
                            i );
                    int endingLeafOffset = dataSet.getLeafNodeEndingOffset( targetColumn.getPosition( ),
                            i );
                    int nullCount = 0;
                    // Each leaf offset under node i contributes the value at the target column's
                    // current offset, which stays on node i, so the node value is counted once per
                    // leaf.
                    for ( int j = startingLeafOffset; j <= endingLeafOffset; j++ )
                    {

                        if ( targetColumn.getCurrentValue( ) == null )
                        {
                            nullCount++;
                            continue;
                        }
                        /*
                            cast without check, we only support sum/avg over column of type number at the moment.
                            If other type is supported in future, please add checking
                         */
                        double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                        result.sum = result.sum + value;
                        result.squareSum = result.squareSum + value * value;

                    }
                    // Count accumulates across all child nodes here, whereas the leaf fetcher's
                    // range branch sets it once.
                    result.count = result.count + endingLeafOffset
                            - startingLeafOffset + 1 - nullCount;
                }
            }
        }
    }

}
