/*
 * Finds the most frequent value among those gathered for one group level or, when saveDetail is
 * set, stores the gathered values themselves. finish collects values according to the fetcher's
 * type: cached leaf and node values are repeated by their factor, and nulls are kept.
 * getModeValueFromList sorts the list in place so that equal values sit together, then counts runs
 * to find the longest one. A list in which no value occurs twice yields null.
 * getResultFromValueList applies the same step to the caller's list, which is therefore reordered.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Mode extends BaseAggregationInstance
{
    private IStartFinishListener fetcher;
    private int groupLevel;
    /**
     * When true, the leaf and node paths store the expanded list; the plain value-list path always
     * stores the mode.
     */
    private boolean saveDetail;

    public Mode( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, boolean saveDetail )
    {
        super( valueHolder );

        this.fetcher = fetcher;
        this.groupLevel = groupLevel;
        this.saveDetail = saveDetail;
    }
    
    public Mode()
    {
    }

    public void start( ) throws LinkedDataModelException
    {
    }

    public void finish( ) throws LinkedDataModelException
    {
        if ( fetcher instanceof LeafColumnTargetValueFetcher )
            finish( ( LeafColumnTargetValueFetcher ) fetcher );
        else if ( fetcher instanceof INodeColumnTargetValueFetcher )
            finish( ( INodeColumnTargetValueFetcher ) fetcher );
        else
            finish( ( AggregationTargetValueFetcher ) fetcher );
    }

    private void finish( LeafColumnTargetValueFetcher fetcher )
    {
        List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList( );
        for ( int i = 0; i < cachedValues.size( ); i++ )
        {
            values.addAll( getCandidateList( cachedValues.get( i ).getValues( ), cachedValues.get( i ).getFactor( ) ) );
        }

        if ( saveDetail )
        {
            addValue( values );
        }
        else
        {
            addValue( getModeValueFromList( values ) );
        }
    }

    /**
     * Repeats each value factor times and keeps nulls, e.g. [x, y] with factor 2 gives [x, x, y,
     * y].
     */
    private List getCandidateList( List<Object> values, int factor )
    {
        List result = new ArrayList( );
        for ( Object o : values )
        {
            for ( int i = 0; i < factor; i++ )
                result.add( o );
        }
        return result;
    }

    private Object getModeValueFromList( List list )
    {
        Object mode = null;
        if ( list.size( ) > 0 )
        {
            // Orders nulls before everything else and other values by natural order, so non-null
            // values must be mutually Comparable.
            java.util.Comparator comparator = new Comparator( ) {

                public int compare( Object o1, Object o2 )
                {
                    if ( o1 == null )
                        return o2 == null ? 0 : -1;
                    if ( o2 == null )
                        return 1;
                    return ((Comparable)o1).compareTo( o2 );
                }
            };
            
            // Sorting changes the list passed in. On the finish paths this is a fresh list, but
            // for getResultFromValueList it is the caller's own list.
            Collections.sort( list, comparator );
            
            int maxCount = 0;
            int currentCount = 0;
            Object obj = list.get( 0 );
            // Counts runs of equal values. Example: sorted [a, b, b, c] first sets mode a with
            // count 1. The run b, b then reaches 2 and replaces it, and c only reaches 1, so b is
            // returned. Because the test is strictly greater, a tie goes to the run that sorts
            // first.
            for ( int i = 0; i < list.size( ); i++ )
            {
                Object currentObj = list.get( i );
                if ( CompareUtil.compareObject( currentObj, obj ) != 0 )
                {
                    obj = currentObj;
                    currentCount = 1;
                }
                else
                {
                    currentCount++;
                }
                if ( currentCount > maxCount )
                {
                    mode = currentObj;
                    maxCount = currentCount;
                }
            }

            // No value repeats, so there is no mode; this includes a one-element list.
            if ( maxCount == 1 )
            {
                mode = null;
            }
        }

        return mode;
    }

    private void finish( INodeColumnTargetValueFetcher fetcher )
    {
        List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList( );
        for ( int i = 0; i < cachedValues.size( ); i++ )
        {
            for ( int j = 0; j < cachedValues.get( i ).getFactor( ); j++ )
            {
                values.add( cachedValues.get( i ).getValue( ) );
            }
        }

        if ( saveDetail )
        {
            addValue( values );
        }
        else
        {
            addValue( getModeValueFromList( values ) );
        }
    }

    private void finish( AggregationTargetValueFetcher fetcher )
    {
        int factor = 1;
        List values = getCandidateList( fetcher.getValueList( groupLevel ), factor );
        addValue( getModeValueFromList( values ) );
    }

    @Override
    public Object getResultFromValueList( List<Object> valueList )
    {
        return getModeValueFromList( valueList );
    }
}
