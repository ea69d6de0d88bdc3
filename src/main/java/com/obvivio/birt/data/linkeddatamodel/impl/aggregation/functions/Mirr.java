/*
 * Computes a modified internal rate of return over the values gathered for one group level, using
 * two rates read from the arguments at construction. finish collects values according to the
 * fetcher's type: cached leaf and node values are repeated by their factor, and a plain value list
 * is taken once. The whole array and both rates are then passed to Finance.mirr. Null entries are
 * not filtered and keep their place in the sequence. The result is 0.0 for an empty list and null
 * when Finance.mirr throws.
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

public class Mirr extends BaseAggregationInstance
{
    
    private IStartFinishListener fetcher;
    private int groupLevel;
    /**
     * First rate, from arguments[0]; stays 0 when arguments is null.
     */
    private double frate = 0;
    /**
     * Second rate, from arguments[1]; stays 0 when arguments is null.
     */
    private double rrate = 0;
    
    public Mirr( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, Object[] arguments  ) throws LinkedDataModelException
    {
        super( valueHolder );
        
        this.fetcher = fetcher;
        this.groupLevel = groupLevel;
        try
        {
            // Each argument is either a ColumnMeta, whose formula is evaluated once here and
            // converted to a double, or a Number used directly, so both rates are fixed for the
            // life of the instance. When arguments is non-null, both entries are read, so it needs
            // at least two.
            if ( arguments != null )
            {
                 if( arguments[0] instanceof ColumnMeta )
                 {
                     ColumnMeta meta = (ColumnMeta) arguments[0];
                     frate = ( (Double) DataTypeUtil.convert( meta.getFormula( ).evaluate( ), DataType.DOUBLE_TYPE ) ).doubleValue( );                    
                 }
                 else
                 {
                     frate = ((Number)arguments[0]).doubleValue( );
                 }
                 
                 if( arguments[1] instanceof ColumnMeta )
                 {
                     ColumnMeta meta = (ColumnMeta) arguments[1];
                     rrate = ( (Double) DataTypeUtil.convert( meta.getFormula( ).evaluate( ), DataType.DOUBLE_TYPE ) ).doubleValue( );                    
                 }
                 else
                 {
                     rrate = ((Number)arguments[1]).doubleValue( );
                 }
                 
            }
        }
        catch ( BirtException ex )
        {
            // Failures while evaluating or converting a formula surface as
            // LinkedDataModelException.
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
        addValue( getMirrValueFromList( values ) );
    }
    
    /**
     * Repeats each value factor times in input order, nulls included, e.g. [-100, 60] with factor
     * 2 gives [-100, -100, 60, 60]. Order is kept because the values are passed on as a sequence.
     */
    private List getCandidateList( List values, int factor )
    {
        List result = new ArrayList();
        for( Object o : values )
        {
            for( int i = 0; i < factor; i++ )
                result.add( o );
        }
        return result;
    }
    
    private Double getMirrValueFromList( List list )
    {     
        // An empty list gives 0.0 without calling Finance.mirr; any exception from the calculation
        // turns into a null result.
        if( list.size() > 0 )
        {
            try
            {
                return Finance.mirr ( list.toArray(), frate, rrate );
            }
            catch(Exception ex)
            {
                return null;
            }
        }
        
        return 0.0;
    }
    
    private void finish( INodeColumnTargetValueFetcher fetcher )
    {
        List<NodeColumnTargetValue> cachedValues = fetcher.getCachedValue( groupLevel );
        List values = new ArrayList();
        for( int i = 0; i < cachedValues.size(); i++ ) 
        {
            for( int j = 0; j < cachedValues.get(i).getFactor( ); j++ ) 
            {
                values.add( cachedValues.get(i).getValue( ) );
            }
        }
        addValue( getMirrValueFromList( values ) );
    }
    
    private void finish( AggregationTargetValueFetcher fetcher )
    {
        int factor = 1;
        List values = getCandidateList( fetcher.getValueList( groupLevel ), factor );
        addValue( getMirrValueFromList( values ) );
    }
    
}
