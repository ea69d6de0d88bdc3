/*
 * Computes a weighted average of a numeric target column over each group, with the weights read
 * from a second column given as the single extra argument. start clears the two totals, onRow adds
 * each source row's contribution scaled by its multiplicity, and finish appends wsum divided by
 * weightedSum to the shared value list. The constructor picks a fetcher by whether the target is a
 * leaf, and that fetcher locates the target values for the current source row. For each value it
 * finds the weight at the matching leaf offset or at the weight column's parent node offset. A
 * pair is skipped entirely when either the value or the weight is null.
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

public class DirectWeightedAve implements IDirectAggregation
{
    private IDataSet dataSet;
    private IColumn sourceColumn;
    private IDirectAccessColumn targetColumn;
    /**
     * Sum of value times weight since the last start.
     */
    private double wsum;
    /**
     * Sum of the weights that were paired with a non-null value; this is the divisor in finish.
     */
    private double weightedSum;
    private AveValueFetcher aveValueFetcher;
    private List<Object> valueHolder;
    /**
     * Has its own direct-access cursor, moved separately from the target column's, so the value
     * and weight of one pair can sit at different levels.
     */
    private IDirectAccessColumn weightColumn;

    public DirectWeightedAve( IColumn sourceColumn, IColumnMeta targetColumn,
            List<Object> valueHolder, Object[] extraArgs ) throws LinkedDataModelException
    {
        this.sourceColumn = sourceColumn;
        this.dataSet = sourceColumn.getDataSet( );
        this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );
        if ( this.targetColumn.isLeaf( ) )
        {
            this.aveValueFetcher = new LeafAveValueFetcher( );
        }
        else
        {
            this.aveValueFetcher = new NodeAveValueFetcher( );
        }
        this.valueHolder = valueHolder;
        // Exactly one extra argument is accepted: the weight column's metadata.
        if ( extraArgs != null && extraArgs.length == 1 )
        {
            // The weight column must come from the same data set as the target, compared by
            // reference. Its offsets are derived from target or source offsets in that data set.
            if ( ( (IColumnMeta) extraArgs[0] ).getDataSet( ) != targetColumn.getDataSet( ) )
            {
                throw new LinkedDataModelException(
                        LinkedDataModelException.ErrorCode.DoNotSupportWeightedAveFromDifferentDataSet );
            }
            this.weightColumn = ColumnFactory.createDirectAccessColumn( (IColumnMeta) extraArgs[0] );
        }
        else
        {
            // Reports an expected count of 1 against the actual count, with a null array counted
            // as 0.
            throw new LinkedDataModelException(
                    LinkedDataModelException.ErrorCode.IncorrectNumberOfArgument,
                    1,
                    extraArgs == null ? 0 : extraArgs.length );
        }
    }

    public void start( )
    {
        this.wsum = 0.0;
        this.weightedSum = 0.0;
    }

    public void finish( )
    {
        // With no weights accumulated, the double division gives NaN for 0/0 rather than null.
        valueHolder.add( this.wsum / this.weightedSum );
    }

    public void onRow( int multiplicity ) throws LinkedDataModelException
    {
        // Starts at zero, so a fetcher that returns early on a null value or weight adds nothing.
        WeightedAveResult result = new WeightedAveResult( );
        this.aveValueFetcher.getAveValue( result );
        // Multiplicity 2 with value 10 and weight 3 adds 60 to wsum and 6 to weightedSum.
        wsum = wsum + multiplicity * result.wsum;
        weightedSum = weightedSum + multiplicity * result.weightedSum;
    }

    private interface AveValueFetcher
    {

        void getAveValue( WeightedAveResult result )
                throws LinkedDataModelException;
    }

    /**
     * Per-row partial totals filled in by a fetcher and folded into the outer totals by onRow.
     */
    private class WeightedAveResult
    {

        public double wsum = 0.0;
        public double weightedSum = 0.0;
    }

    private class LeafAveValueFetcher implements AveValueFetcher
    {

        public void getAveValue( WeightedAveResult result )
                throws LinkedDataModelException
        {
            // A target position not greater than the source position means one target value per
            // source row. Otherwise the row spans a range of target child offsets.
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
            {
                if ( sourceColumn.isLeaf( ) )
                {
                    targetColumn.moveTo( sourceColumn.getCurrentOffset( ) );
                    if ( targetColumn.getCurrentValue( ) == null )
                        return;
                    double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                    // A leaf weight shares the leaf offset, while a node weight is found through
                    // the parent node of the target's current offset.
                    if ( weightColumn.isLeaf( ) )
                    {
                        weightColumn.moveTo( sourceColumn.getCurrentOffset( ) );
                    }
                    else
                    {
                        weightColumn.moveTo( dataSet.getParentNodeOffset( targetColumn.getPosition( ),
                                weightColumn.getPosition( ),
                                targetColumn.getCurrentOffset( ) ) );
                    }
                    if ( weightColumn.getCurrentValue( ) == null )
                        return;
                    double weight = ( (Number) weightColumn.getCurrentValue( ) ).doubleValue( );
                    result.wsum = value * weight;
                    result.weightedSum = weight;
                }
            }
            else
            {
                // Inclusive range of target child offsets under the source row's current offset.
                int endingOffset = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                int startingOffset = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                for ( int i = startingOffset; i <= endingOffset; i++ )
                {
                    targetColumn.moveTo( i );
                    if ( targetColumn.getCurrentValue( ) == null )
                        continue;
                    double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                    // The weight is at offset i when it is a leaf. Otherwise it is at the parent
                    // of the target's current offset, which is i after the move above.
                    if ( weightColumn.isLeaf( ) )
                    {
                        weightColumn.moveTo( i );
                    }
                    else
                    {
                        weightColumn.moveTo( dataSet.getParentNodeOffset( targetColumn.getPosition( ),
                                weightColumn.getPosition( ),
                                targetColumn.getCurrentOffset( ) ) );
                    }
                    if ( weightColumn.getCurrentValue( ) == null )
                        continue;
                    double weight = ( (Number) weightColumn.getCurrentValue( ) ).doubleValue( );
                    result.wsum = result.wsum + value * weight;
                    result.weightedSum = result.weightedSum + weight;

                }
            }

        }

    }

    /**
     * Used when the target column is not a leaf, so one node value can cover several leaves, each
     * paired with its own weight.
     */
    private class NodeAveValueFetcher implements AveValueFetcher
    {

        public void getAveValue( WeightedAveResult result )
                throws LinkedDataModelException
        {
            if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
            {
                // The node value lives at the parent node offset of the source's current offset,
                // and the target cursor stays there for the rest of this branch.
                targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
                        targetColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) ) );
                // A leaf source row yields a single value-weight pair.
                if ( sourceColumn.isLeaf( ) )
                {
                    if ( targetColumn.getCurrentValue( ) == null )
                        return;
                    double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                    if ( weightColumn.isLeaf( ) )
                    {
                        weightColumn.moveTo( sourceColumn.getCurrentOffset( ) );
                    }
                    else
                    {
                        // Node weights are located from the source leaf's offset rather than from
                        // the target's.
                        weightColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
                                weightColumn.getPosition( ),
                                sourceColumn.getCurrentOffset( ) ) );
                    }
                    if ( weightColumn.getCurrentValue( ) == null )
                        return;
                    double weight = ( (Number) weightColumn.getCurrentValue( ) ).doubleValue( );
                    result.wsum = value * weight;
                    result.weightedSum = weight;
                }
                else
                {
                    // A non-leaf source row covers an inclusive range of leaf offsets. The node
                    // value is paired with each leaf's weight, so it counts once per non-null
                    // weight.
                    int endingOffset = dataSet.getLeafNodeEndingOffset( sourceColumn.getPosition( ),
                            sourceColumn.getCurrentOffset( ) );
                    int startingOffset = dataSet.getLeafNodeStartingOffset( sourceColumn.getPosition( ),
                            sourceColumn.getCurrentOffset( ) );
                    for ( int i = startingOffset; i <= endingOffset; i++ )
                    {
                        if ( targetColumn.getCurrentValue( ) == null )
                            continue;
                        double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                        if ( weightColumn.isLeaf( ) )
                        {
                            weightColumn.moveTo( i );
                        }
                        else
                        {
                            // The node weight for leaf offset i is found by climbing from the
                            // first leaf column position to the weight column's position.
                            weightColumn.moveTo( dataSet.getParentNodeOffset( dataSet.leafColumnStartingPosition( ),
                                    weightColumn.getPosition( ),
                                    i ) );
                        }
                        if ( weightColumn.getCurrentValue( ) == null )
                            continue;
                        double weight = ( (Number) weightColumn.getCurrentValue( ) ).doubleValue( );
                        result.wsum = result.wsum + value * weight;
                        result.weightedSum = result.weightedSum + weight;

                    }
                }

            }
            else
            {
                // Each child node i of the source row is visited; within it, every leaf offset j
                // pairs node i's value with the weight at j.
                int endingOffset = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                int startingOffset = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
                        sourceColumn.getPosition( ),
                        sourceColumn.getCurrentOffset( ) );
                for ( int i = startingOffset; i <= endingOffset; i++ )
                {
                    targetColumn.moveTo( i );
                    int startingLeafOffset = dataSet.getLeafNodeStartingOffset( targetColumn.getPosition( ),
                            i );
                    int endingLeafOffset = dataSet.getLeafNodeEndingOffset( targetColumn.getPosition( ),
                            i );
                    // The target cursor stays on node i during this loop, so the value is the same
                    // for every j and only the weight changes.
                    for ( int j = startingLeafOffset; j <= endingLeafOffset; j++ )
                    {
                        if ( targetColumn.getCurrentValue( ) == null )
                            continue;
                        double value = ( (Number) targetColumn.getCurrentValue( ) ).doubleValue( );
                        if ( weightColumn.isLeaf( ) )
                        {
                            weightColumn.moveTo( j );
                        }
                        else
                        {
                            weightColumn.moveTo( dataSet.getParentNodeOffset( dataSet.leafColumnStartingPosition( ),
                                    weightColumn.getPosition( ),
                                    j ) );
                        }
                        // A null weight skips only this leaf, not the rest of node i.
                        if ( weightColumn.getCurrentValue( ) == null )
                            continue;
                        double weight = ( (Number) weightColumn.getCurrentValue( ) ).doubleValue( );
                        result.wsum = result.wsum + value * weight;
                        result.weightedSum = result.weightedSum + weight;
                    }

                }
            }
        }
    }

}
