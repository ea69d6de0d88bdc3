/*
 * Computes a net present value for the values gathered for one group level, discounting them at a
 * rate read from the first argument at construction. finish collects values according to the
 * fetcher's type: cached leaf values and cached node values are repeated by their factor, and a
 * plain value list is taken once. On the leaf and plain paths, nulls are dropped before the sum.
 * The resulting value is passed to addValue.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class Npv extends BaseAggregationInstance
{
    
    private IStartFinishListener fetcher;
    private int groupLevel;
    /**
     * Discount rate per period; stays 0 when arguments is null, in which case the result is the
     * plain sum.
     */
    private double rate = 0;
    
    public Npv( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, Object[] arguments  ) throws LinkedDataModelException
    {
        super( valueHolder );
        
        this.fetcher = fetcher;
        this.groupLevel = groupLevel;
        try
        {
            if ( arguments != null )
            {
                 // A ColumnMeta argument has its formula evaluated once here and converted to a
                 // double; any other argument must be a Number.
                 if( arguments[0] instanceof ColumnMeta )
                 {
                     ColumnMeta meta = (ColumnMeta) arguments[0];
                     rate = ( (Double) DataTypeUtil.convert( meta.getFormula( ).evaluate( ), DataType.DOUBLE_TYPE ) ).doubleValue( );                    
                 }
                 else
                 {
                     rate = ((Number)arguments[0]).doubleValue( );
                 }
            }
        }
        catch ( BirtException ex )
        {
            throw LinkedDataModelException.wrap( ex );
        }
    }

    public void start( ) throws LinkedDataModelException
    {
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
        List<LeafColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList();
        for( int i = 0; i < cachedValues.size(); i++ ) 
        {
            values.addAll( getCandidateList( cachedValues.get(i).getValues( ), cachedValues.get(i).getFactor( ) ) );
        }
        addValue( getNpvValueFromList( values ) );
    }
    
    /**
     * Drops nulls and repeats each value factor times in order, each copy becoming its own period,
     * e.g. [50, null, 30] with factor 2 gives [50, 50, 30, 30].
     */
    private List getCandidateList( List values, int factor )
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
    
    private double getNpvValueFromList( List list )
    {       
        if( list.size( ) > 0 )
        {
            double npv = 0;
            // Periods are numbered from 1, so even the first value is discounted by one period.
            // Example with rate 0.1 and [110, 121]: 110 / 1.1 = 100 plus 121 / 1.21 = 100 gives
            // 200. An empty list returns 0.
            for( int i = 1; i <= list.size(); i++ ) 
            {
                double value = ( (Number) list.get( i - 1 ) ).doubleValue( );
                npv += value / Math.pow( ( 1 + rate ), i );
            }
            
            return  npv;
        }
        
        return 0;
    }
    
    private void finish( INodeColumnTargetValueFetcher fetcher )
    {
        List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList();
        for( int i = 0; i < cachedValues.size(); i++ ) 
        {
            // Each node value is added factor times at consecutive positions, so each repeat is
            // discounted as a separate period.
            for( int j = 0; j < cachedValues.get(i).getFactor( ); j++ ) 
            {
                values.add( cachedValues.get(i).getValue( ) );
            }
        }
        
        addValue( getNpvValueFromList( values ) );
    }
    
    private void finish( AggregationTargetValueFetcher fetcher )
    {
        int factor = 1;
        List values = getCandidateList( fetcher.getValueList( groupLevel ), factor );
        addValue( getNpvValueFromList( values ) );
    }
    
}
