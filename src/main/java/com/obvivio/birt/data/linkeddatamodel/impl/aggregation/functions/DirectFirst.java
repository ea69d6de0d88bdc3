/*
 * Returns the target column value found at the first row or node of each group of source column
 * rows. start arms a flag, and the first onRow after it records a dictionary code through one of
 * two fetchers chosen by whether the target column is a leaf. Later onRow calls are ignored.
 * finish decodes the stored code with getValueAtEcode and appends it to valueHolder, or appends
 * null if decoding throws.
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

public class DirectFirst implements IDirectAggregation
{
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	private int firstResult;
	private FirstValueFetcher firstValueFetcher;
	private List<Object> valueHolder;
	/**
	 * False until the first onRow after start; once it is true, later rows leave firstResult
	 * unchanged.
	 */
	private boolean isRowAvailable;

	public DirectFirst(IColumn aggregationColumn, IColumnMeta expressionColumn,
			List<Object> valueHolder ) throws LinkedDataModelException
	{
		this.sourceColumn = aggregationColumn;
		this.dataSet = aggregationColumn.getDataSet( );
		this.targetColumn = ColumnFactory.createDirectAccessColumn( expressionColumn );

		if ( this.targetColumn.isLeaf( ) )
		{
			firstValueFetcher = new LeafFirstValueFetcher( );
		}
		else
		{
			firstValueFetcher = new NodeFirstValueFetcher( );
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
		isRowAvailable = false;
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
			// If no onRow ran since start, this decodes the code kept from the previous group, or
			// code 0 before any row.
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
		return targetColumn.getValueAtEcode( firstResult );
	}

	/*
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation#onRow(int)
	 */
	public void onRow( int boundaryChanged ) throws LinkedDataModelException
	{
		if ( !isRowAvailable )
		{
			int currentValue = firstValueFetcher.getFirstValue( );
			firstResult = currentValue;
			isRowAvailable = true;
		}
	}

	private interface FirstValueFetcher
	{

		public int getFirstValue( ) throws LinkedDataModelException;
	}

	private class LeafFirstValueFetcher implements FirstValueFetcher
	{

		public int getFirstValue( ) throws LinkedDataModelException
		{
			int first = 0;
			// A target at or above the source level is read at the source's own current offset; a
			// deeper target is read at the first target-level child under the source node.
			if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
			{
				targetColumn.moveTo( sourceColumn.getCurrentOffset( ) );
				first = targetColumn.getCurrentECode( );
			}
			else
			{
				targetColumn.moveTo( dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
						sourceColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) ) );
				first = targetColumn.getCurrentECode( );
			}
			return first;
		}
	}

	private class NodeFirstValueFetcher implements FirstValueFetcher
	{

		public int getFirstValue( ) throws LinkedDataModelException
		{
			int first = 0;
			// At or above the source level, the code comes from the source row's ancestor node at
			// the target position.
			if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
			{
				targetColumn.moveTo( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
						targetColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) ) );
				first = targetColumn.getCurrentECode( );
			}
			else
			{
				// Below the source level, the first child node at the target position supplies the
				// code.
				targetColumn.moveTo( dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
						sourceColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) ) );
				first = targetColumn.getCurrentECode( );
			}
			return first;
		}
	}
}
