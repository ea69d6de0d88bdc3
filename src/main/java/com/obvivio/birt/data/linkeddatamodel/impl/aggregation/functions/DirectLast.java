/*
 * Returns the target column value at the last row or node of each group of source column rows.
 * Every onRow overwrites lastResult with a dictionary code from one of two fetchers chosen by
 * whether the target column is a leaf, so the last call before finish decides the result. finish
 * decodes that code with getValueAtEcode and appends it to valueHolder, or appends null if
 * decoding throws.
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

public class DirectLast implements IDirectAggregation
{
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	/**
	 * Holds the code from the most recent onRow; start does not reset it, so a group with no rows
	 * decodes the previous group's code, or code 0 before any row.
	 */
	private int lastResult;
	private LastValueFetcher lastValueFetcher;
	private List<Object> valueHolder;

	public DirectLast(IColumn aggregationColumn, IColumnMeta expressionColumn,
			List<Object> valueHolder)
			throws LinkedDataModelException
	{
		this.sourceColumn = aggregationColumn;
		this.dataSet = aggregationColumn.getDataSet( );
		this.targetColumn = ColumnFactory.createDirectAccessColumn(
			expressionColumn );

		if ( this.targetColumn.isLeaf( ) )
		{
			lastValueFetcher = new LeafLastValueFetcher( );
		}
		else
		{
			lastValueFetcher = new NodeLastValueFetcher( );
		}
		this.valueHolder = valueHolder;
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #start()
	 */
	public void start( )
	{
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #finish()
	 */
	public void finish( )
	{
		try
		{
			// Decoding happens only when the value is read, so the stored code is mapped through
			// the target column's dictionary here.
			valueHolder.add( getValue( ) );
		}
		catch (LinkedDataModelException exception)
		{
			//Should not happen
			valueHolder.add( null );
		}
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #getValue()
	 */
	public Object getValue( ) throws LinkedDataModelException
	{
		return targetColumn.getValueAtEcode( lastResult );
	}

	/*
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation#onRow(int)
	 */
	public void onRow( int boundaryChanged ) throws LinkedDataModelException
	{
		// Overwritten on every call, so the final onRow before finish determines the result.
		lastResult = lastValueFetcher.getLastValue( );
	}

	private interface LastValueFetcher
	{

		public int getLastValue( ) throws LinkedDataModelException;
	}

	private class LeafLastValueFetcher implements LastValueFetcher
	{

		public int getLastValue( ) throws LinkedDataModelException
		{
			int lastResult = 0;
			// A target at or above the source level is read at the source's own current offset; a
			// deeper target is read at the last target-level child under the source node.
			if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
			{
				targetColumn.moveTo( sourceColumn.getCurrentOffset( ) );
				lastResult = targetColumn.getCurrentECode( );
			}
			else
			{
				targetColumn.moveTo( dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
						sourceColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) ) );
				lastResult = targetColumn.getCurrentECode( );
			}
			return lastResult;
		}
	}

	private class NodeLastValueFetcher implements LastValueFetcher
	{

		public int getLastValue( ) throws LinkedDataModelException
		{
			int last = 0;
			// At or above the source level, the ancestor at the target position supplies the code;
			// below it, the last child node at that position does.
			if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
			{
				targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
						targetColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) ) );
				last = targetColumn.getCurrentECode( );
			}
			else
			{
				targetColumn.moveTo( dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
						sourceColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) ) );
				last = targetColumn.getCurrentECode( );
			}
			return last;
		}
	}
}
