/*
 * Finds the smallest non-null value for a group level by natural ordering and passes it to
 * addValue, or null when every value is null. minResult and isRowAvailable hold the running
 * minimum across calls. Only start and the no-argument constructor reset them, so a later finish
 * or getResultFromValueList without start folds new values into the previous minimum. finish
 * chooses the source from the fetcher's type, and the node path ignores factors because repeating
 * a value cannot change a minimum.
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

import java.util.List;

public class Min extends BaseAggregationInstance
{    
    private IStartFinishListener fetcher;
    private int groupLevel;
    
    private Object minResult = null;
    /**
     * Set once the first non-null value is seen; until then isLessThan accepts any non-null value
     * without comparing.
     */
    private boolean isRowAvailable = false;
    
    public Min( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel  )
    {
        super( valueHolder );
        
        this.fetcher = fetcher;
        this.groupLevel = groupLevel;
    }

    public void start( ) throws LinkedDataModelException
    {
        minResult = null;
        isRowAvailable = false;
    }
    
    public Min()
    {
        minResult = null;
        isRowAvailable = false;
    }
    
    public void finish( ) throws LinkedDataModelException
    {
        if( fetcher instanceof LeafColumnTargetValueFetcher )
            finish( (LeafColumnTargetValueFetcher) fetcher );
        else if( fetcher instanceof INodeColumnTargetValueFetcher )
            finish( ( INodeColumnTargetValueFetcher ) fetcher );
        else
            finish( (AggregationTargetValueFetcher) fetcher );
    }
    
    private void finish( LeafColumnTargetValueFetcher fetcher )
    {
        List<LeafColumnTargetValue> list = fetcher.getCachedValue( groupLevel );
        for( int i = 0; i < list.size( ); i++ )
        {
            minOnList( list.get( i ).getValues( ));
        }
        
        addValue( minResult );
    }
    
    /**
     * Example: for [null, 5, 3, 8] the null is skipped and 5 becomes minResult as the first
     * non-null value. 3 then replaces it since 3 < 5, and 3 is kept when 8 is checked.
     */
    private void minOnList( List<Object> values )
    {
        for( Object o : values )
        {
            // for the first non-null row value, it becomes the smallest one.
            // for the other rows, get smaller one
            if( isLessThan( o, minResult ) )
            {
                minResult = o;
            }
        }
    }

    private void finish( INodeColumnTargetValueFetcher fetcher )
    {
        List<NodeColumnTargetValue> list = fetcher.getCachedValue( groupLevel );
        for( int i = 0; i < list.size( ); i++ )
        {
            if( isLessThan( list.get(i).getValue( ), minResult ) )
                minResult = list.get(i).getValue( );
        }
        addValue( minResult );
    }

    private void finish( AggregationTargetValueFetcher fetcher )
    {
        List<Object> list = fetcher.getValueList( groupLevel );
        minOnList( list );
        addValue( minResult );
    }
    
    private boolean isLessThan( final Object origin, Object target )
    {
        // The first non-null value wins outright because minResult is still null and cannot be
        // compared; a null value never wins.
        if( !isRowAvailable && origin != null )
        {
            isRowAvailable = true;
            return true;
        }else if( origin == null )
            return false;
        
        // A value that is not Comparable, or a minimum that is not Comparable, ends in a
        // RuntimeException.
        if( origin instanceof Comparable && target instanceof Comparable )
        {
            return ((Comparable)origin).compareTo( target ) < 0;
        }
        else
        {
            throw new RuntimeException( );
        }
    }

    @Override
    public Object getResultFromValueList( List<Object> valueList )
    {
        minOnList( valueList );
        return minResult;
    }
}
