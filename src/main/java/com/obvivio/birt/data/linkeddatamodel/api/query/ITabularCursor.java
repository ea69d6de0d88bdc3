/*
 * Row cursor over a tabular result: next advances, getValue reads a column by index and
 * getAggregationValue reads an aggregation by name. It also reports starting and ending group
 * levels, and reset, moveTo and close control its position and lifetime.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

public interface ITabularCursor extends ILinkedDataModelCursor{

	public boolean next() throws LinkedDataModelException;

	public Object getValue( int index ) throws LinkedDataModelException;
	
	public Object getAggregationValue( String innerAggreateName ) throws LinkedDataModelException;

	public int getStartingGroupLevel( ) throws LinkedDataModelException;

	public int getEndingGroupLevel( ) throws LinkedDataModelException;
	
	public IColumnMeta[] getColumnMeta() throws LinkedDataModelException;

	public List<IAggregationDefinition> getAggregationMeta() throws LinkedDataModelException;
	
	public void reset() throws LinkedDataModelException;
	
	public boolean moveTo( int rowIndex ) throws LinkedDataModelException;
	
	public void close() throws LinkedDataModelException;
}
