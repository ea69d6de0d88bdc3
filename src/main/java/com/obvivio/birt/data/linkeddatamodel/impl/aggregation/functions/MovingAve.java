/*
 * Emits a trailing moving average. For each value in order, it passes to addValue the mean of the
 * latest window values, or of all values so far while fewer than window have been seen. The window
 * size comes from the first argument. Values come from either an aggregation fetcher or a formula
 * fetcher; any other fetcher type produces no output.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaTargetValueFetcher;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class MovingAve extends BaseAggregationInstance
{   
    private IStartFinishListener fetcher;
    /**
     * Running sum of the values in the current window. It is reset only by start, while the window
     * list in finish always starts empty, so start must run before each finish.
     */
    private double sumResult = 0;
    private int groupLevel;
    /**
     * Stays at 1 when arguments is null, which makes each output equal to its input.
     */
    private int window = 1;
    
    public MovingAve( List<Object> valueHolder, IStartFinishListener fetcher, int groupLevel, Object[] arguments  ) throws LinkedDataModelException
    {
        super( valueHolder );
        
        this.fetcher = fetcher;
        this.groupLevel = groupLevel;
        try
        {
            if ( arguments != null )
            {
                 // A ColumnMeta argument has its formula evaluated once here and converted to an
                 // Integer; any other argument must be an Integer.
                 if( arguments[0] instanceof ColumnMeta )
                 {
                     ColumnMeta meta = (ColumnMeta) arguments[0];
                     window = ( (Integer) DataTypeUtil.convert( meta.getFormula( ).evaluate( ), DataType.INTEGER_TYPE ) ).intValue( );
                 }
                 else
                 {
                     window = ((Integer)arguments[0]).intValue( );
                 }
            }
        }
        catch ( BirtException e )
        {
            throw LinkedDataModelException.wrap( e );
        }
    }

    public void start( ) throws LinkedDataModelException
    {
        sumResult = 0;
    }
    
    public void finish( ) throws LinkedDataModelException
    {   
        if ( fetcher instanceof AggregationTargetValueFetcher )
        {
            finish( ((AggregationTargetValueFetcher)fetcher).getValueList( groupLevel ) );
        }
        else if ( fetcher instanceof FormulaTargetValueFetcher )
        {
            finish( ((FormulaTargetValueFetcher)fetcher).getRealValueList( groupLevel ) );
        }
    }
    
    /**
     * Adds each value to the sum and, once the window is exceeded, subtracts the oldest one.
     * Example with window 3 and values 2, 4, 6, 8: the outputs are 2, 3, 4, then (4 + 6 + 8) / 3 =
     * 6. Every value must be a non-null Number.
     */
    private void finish(  List<Object> values )
    {
        LinkedList<Double> list = new LinkedList( );
        for ( Object o : values )
        {
            double value = ( (Number) o ).doubleValue( );
            list.addLast( value );

            sumResult += value;
            if ( list.size( ) > window )
            {
                sumResult -= list.get( 0 );
                list.remove( 0 );
            }
            addValue( sumResult / ( list.size()) );
        }
    }
}
