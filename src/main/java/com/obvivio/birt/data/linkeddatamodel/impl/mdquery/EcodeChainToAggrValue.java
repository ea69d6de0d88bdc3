/*
 * Maps ecode chains to aggregate values through the chain-to-index map and value list held by the
 * superclass, and carries the aggregation definition and group columns alongside them. A value can
 * be overwritten for a chain already present, or appended together with a new chain. The extra
 * fields are transient, so they are not part of the serialized superclass state.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ITimeFunction;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableEcodeChainToValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EcodeChainToAggrValue extends SerializableEcodeChainToValue
		implements
			IEcodeChainToValue
{

	private transient IColumnMeta[] groupColumns;

	private transient boolean xPriority;
	private transient IAggregationDefinition aggr;

	public EcodeChainToAggrValue( IAggregationDefinition aggr,
			Map<EcodeChain, Integer> map, List<Object> values, int xGroupLevel,
			int yGroupLevel, boolean xPriority, IColumnMeta[] groupColumns )
			throws LinkedDataModelException
	{
		super( AggregationConstants.getTargetDataType( aggr ),
				map,
				values,
				xGroupLevel,
				yGroupLevel,
				xPriority );
		// Keeps only the first xGroupLevel + yGroupLevel group columns; a shorter input array is
		// padded with nulls.
		this.groupColumns = Arrays.copyOf( groupColumns, xGroupLevel
				+ yGroupLevel );
		this.xPriority = xPriority;
		this.aggr = aggr;
	}

	public EcodeChainToAggrValue( IFormula formula,
			Map<EcodeChain, Integer> map, List<Object> values, int xGroupLevel,
			int yGroupLevel, int xFillStart, int yFillStart, boolean xPriority,
			IColumnMeta[] groupColumns )
			throws LinkedDataModelException
	{
		super( formula.getDataType( ),
				map,
				values,
				xGroupLevel,
				yGroupLevel,
				xFillStart,
				yFillStart,
				xPriority );
		this.groupColumns = Arrays.copyOf( groupColumns, xGroupLevel
				+ yGroupLevel );
		this.xPriority = xPriority;
		this.aggr = aggr;
	}

	public String getAggrName( )
	{
		return aggr.getName( );
	}

	public AggregationConstants.AggregationFunction getAggrFunction( )
	{
		return aggr.getFunction( );
	}

	public void setTimeFunctionAggrValue( EcodeChain chain, Object value )
	{
		// Chains missing from the map are ignored rather than added.
		Integer index = map.get( chain );
		if ( index != null )
		{
			values.set( index, value );
		}
	}
	public ITimeFunction getTimeFunction()
	{
		return aggr.getTimeFunction( );
	}
	public IColumnMeta[] getGroupColumns( )
	{
		return groupColumns;
	}

	public Set<EcodeChain> getEcodeChainSet( )
	{
		return map.keySet( );
	}

	public boolean xPriority( )
	{
		return xPriority;
	}

	public void populateMissingEcodeChain( EcodeChain chain, Object value )
	{
		// The new value's index is the current list size, so the entry points at the slot added
		// next. A chain already present is repointed and its old value stays in the list.
		map.put( chain, values.size( ) );

		values.add( value );
	}

	public void clearValues( )
	{
		// Only the value list is emptied; the chain-to-index map keeps its entries.
		values.clear( );
	}

}
