/*
 * Describes an aggregation: its name, the overall, x and y group levels it works at, its target (a
 * column, a data set or another aggregation), its function with arguments, and a time function.
 * Only the target column and the time function have setters.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ITimeFunction;

public interface IAggregationDefinition
{
	
	public String getName( );
	
	public int getGroupLevel( );
	
	public int getXGroupLevel( );
	
	public int getYGroupLevel( );
	
	public IColumnMeta getTargetColumn( );
	
	public IDataSet getTargetDataSet( );
	
	public IAggregationDefinition getTargetAggregation( );
	
	public AggregationConstants.AggregationFunction getFunction( );

	public Object[] getArguments( );
	
	public ITimeFunction getTimeFunction( );

	public void setTimeFunction( ITimeFunction timeFunction );
	
	public void setTargetColumn( IColumnMeta targetColumn );

}
