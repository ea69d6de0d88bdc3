/*
 * Computes the median of the numeric values gathered for one group level or, when saveDetail is
 * set, stores the gathered values themselves. finish picks how to collect values from the
 * fetcher's runtime type: cached leaf values and cached node values are each repeated by their
 * factor, while a plain value list is taken once. Nulls are dropped on every path. The survivors
 * are sorted, and the middle value, or the mean of the two middle values, is passed to addValue.
 * getResultFromValueList runs the same median step on a list supplied by the caller.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Median extends BaseAggregationInstance
{
    
    private IStartFinishListener fetcher;
    private int groupLevel;
    /**
     * When true, the leaf and node paths store the expanded value list instead of a median; the
     * plain value-list path always stores the median.
     */
    private boolean saveDetail;
    
    public Median( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, boolean saveDetail )
    {
        super( valueHolder );
        this.fetcher = fetcher;
        this.groupLevel = groupLevel;
        this.saveDetail = saveDetail;
    }
    
    public Median( )
    {
    }

    public void start( ) throws LinkedDataModelException
    {
    }
    
    public void finish( ) throws LinkedDataModelException
    {
        // The leaf type is tested first, then the node interface; any other fetcher is treated as
        // an AggregationTargetValueFetcher.
        if( fetcher instanceof LeafColumnTargetValueFetcher )
            finish( (LeafColumnTargetValueFetcher) fetcher );
        else if( fetcher instanceof INodeColumnTargetValueFetcher )
            finish( ( INodeColumnTargetValueFetcher ) fetcher );
        else
            finish( (AggregationTargetValueFetcher) fetcher );
    }
    
    private void finish( LeafColumnTargetValueFetcher fetcher )
    {
        List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList();
        for( int i = 0; i < cachedValues.size(); i++ ) 
        {
            values.addAll( getCandidateList( cachedValues.get(i).getValues( ), cachedValues.get(i).getFactor( ) ) );
        }
        
        if( saveDetail )
        {
            addValue( values );
        }
        else
        {
            addValue( getMedianValueFromList( values ) );
        }
    }
    
    /**
     * Drops nulls and repeats each remaining value factor times, e.g. [7, null, 2] with factor 3
     * gives [7, 7, 7, 2, 2, 2]; a factor of zero or less contributes nothing for that value.
     */
    private List getCandidateList( List<Object> values, int factor )
    {
        List result = new ArrayList();
        for( Object o : values )
        {
            if( o == null )
                continue;
            for( int i = 0; i < factor; i++ )
                result.add( o );
        }
        return result;
    }
    
    private double getMedianValueFromList( List list )
    {
        int size  = list.size( );
        double result = 0;
        if( size > 0 )
        {
            Object[] values = list.toArray();
            // Sorts by natural order, so all elements must be mutually Comparable.
            Arrays.sort(values);    
            // An even size averages the two middle values: sorted [1, 2, 3, 4] has size 4, so
            // indices 1 and 2 give (2 + 3) / 2 = 2.5. An odd size takes index size / 2, so [1, 3,
            // 5] gives 3. An empty list returns 0.
            if( size % 2 == 0 )
            {
                double median1 = ((Number)values[size / 2 - 1]).doubleValue();
                double median2 = ((Number)values[size / 2]).doubleValue();
                result = ( median1 + median2 ) / 2;
            }
            else
            {
                result = ( (Number)values[size / 2]).doubleValue( );
            }
        }
        return result;
    }
    
    private void finish( INodeColumnTargetValueFetcher fetcher )
    {
        List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList();
        for( int i = 0; i < cachedValues.size(); i++ ) 
        {
            // Null node values are skipped here, in the same way getCandidateList drops them on
            // the other paths.
            if( cachedValues.get(i).getValue( ) == null )
                continue;
            for( int j = 0; j < cachedValues.get(i).getFactor( ); j++ ) 
            {
                values.add( cachedValues.get(i).getValue( ) );
            }
        }
        
        if( saveDetail )
        {
            addValue( values );
        }
        else
        {
            addValue( getMedianValueFromList( values ) );
        }
    }
    
    private void finish( AggregationTargetValueFetcher fetcher )
    {
        int factor = 1;
        List values = getCandidateList( fetcher.getValueList( groupLevel ), factor );
        addValue(  getMedianValueFromList( values ) ); 
    }

    @Override
    public Object getResultFromValueList( List<Object> valueList )
    {
        return getMedianValueFromList( valueList );
    }

}
