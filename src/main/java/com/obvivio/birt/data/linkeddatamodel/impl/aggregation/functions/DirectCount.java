/*
 * Counts rows for one group of source column rows: either all leaf rows under the source column's
 * current node, or only the rows or nodes whose target column code is not the dictionary's null
 * code. The constructor picks one of three CountValueFetcher strategies from the target column's
 * position and leaf status. The caller then calls start, calls onRow once per source node, and
 * calls finish, which appends the running integer total to the shared valueHolder list.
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

public class DirectCount implements IDirectAggregation
{
	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	private int countResult;
	private CountValueFetcher countValueFetcher;
	private List<Object> valueHolder;
	/**
	 * Dictionary code that the target column uses for a null value; entries carrying it are left
	 * out of the count. It stays 0 when there is no target column.
	 */
	private int nullValueEcode;

	public DirectCount(IColumn sourceColumn,
			IColumnMeta targetColumn, List<Object> valueHolder)
			throws LinkedDataModelException
	{
		this.sourceColumn = sourceColumn;
		this.dataSet = sourceColumn.getDataSet();
		// A negative target position means there is no target column, so targetColumn stays null
		// and the count is just the number of leaf rows under the current source node.
		if ( targetColumn.getPosition() < 0 )
		{
			countValueFetcher = new LeafCountValueFetcher( );
		}
		else
		{
			this.targetColumn = ColumnFactory.createDirectAccessColumn(
				targetColumn );
			this.nullValueEcode = this.targetColumn.getDataSet()
					.getDictionary( )
					.getColumnEcode( targetColumn.getPosition( ), null );
			if ( this.targetColumn.isLeaf( ) )
			{
				countValueFetcher = new LeafCountValueFetcherOnColumn( );
			}
			else
			{
				countValueFetcher = new NodeCountValueFetcher( );
			}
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
		countResult = 0;
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #finish()
	 */
	public void finish( )
	{
		// Appends the total as an Integer; if start was not called first, the total keeps growing
		// from the previous group.
		valueHolder.add( countResult );
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #getValue()
	 */
	public Object getValue( ) throws LinkedDataModelException
	{
		return countResult;
	}

	/*
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation#onRow(int)
	 */
	public void onRow( int boundaryChanged ) throws LinkedDataModelException
	{
		// Adds the fetched count scaled by boundaryChanged, so a factor of 0 adds nothing; for
		// example, a fetch of 3 with a factor of 2 adds 6.
		countResult += countValueFetcher.getCountValue( ) * boundaryChanged;
	}

	private interface CountValueFetcher
	{
		public int getCountValue( ) throws LinkedDataModelException;
	}

	private class LeafCountValueFetcher implements CountValueFetcher
	{
		public int getCountValue( ) throws LinkedDataModelException
		{
			// Asks the data set for the number of leaf rows under the source node at its current
			// offset.
			return dataSet.getLeafBoundarySize( sourceColumn.getPosition( ),
					sourceColumn.getCurrentOffset( ) );
		}
	}

	private class LeafCountValueFetcherOnColumn implements CountValueFetcher
	{

		public int getCountValue( ) throws LinkedDataModelException
		{
			int startIndex, endIndex;
			int result = 0;

			// Offsets startIndex..endIndex are the target-level children under the current source
			// node, inclusive at both ends.
			startIndex = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
			sourceColumn.getPosition( ),
			sourceColumn.getCurrentOffset( ) );
			endIndex = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
			sourceColumn.getPosition( ),
			sourceColumn.getCurrentOffset( ) );
			// Starts from the size of the inclusive range and subtracts one for each null entry;
			// for example, offsets 4..7 with a null at offset 5 give 4 - 1 = 3.
			result = endIndex - startIndex + 1;
			for ( int index = startIndex; index <= endIndex; index++ )
			{
				if ( targetColumn.getECodeAtOffset( index ) == nullValueEcode )
				{
					result--;
				}
			}
			return result;
		}
	}

	private class NodeCountValueFetcher implements CountValueFetcher
	{
		/*
		 * @see com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions.DirectCount.CountValueFetcher#getCountValue()
		 */
		public int getCountValue( ) throws LinkedDataModelException
		{
			int countValue = 0;
			// typically targetColumn is less than sourceColumn
			if ( targetColumn.getPosition( ) <= sourceColumn.getPosition( ) )
			{
				// The source row's ancestor at the target level holds the value; a null one counts nothing.
				if ( targetColumn.getECodeAtOffset( dataSet.getParentNodeOffset( sourceColumn.getPosition( ),
						targetColumn.getPosition( ), sourceColumn.getCurrentOffset( ) ) ) == nullValueEcode )
					return 0;
				// Once the ancestor is known to be non-null, a leaf source row counts as one and a
				// node source counts all of its leaf rows.
				if(sourceColumn.isLeaf( ))
				{
					++countValue;
				}
				else
				{
					countValue += dataSet.getLeafBoundarySize( sourceColumn.getPosition( ),
								sourceColumn.getCurrentOffset( ) );
				}
			}
			else
			{
				// The target lies below the source, so each child node at the target level is
				// visited and its leaf row count is added when it is non-null; a null child drops
				// its whole subtree from the count.
				int startIndex, endIndex;
				startIndex = dataSet.getChildNodeStartingOffset( targetColumn.getPosition( ),
						sourceColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) );
				endIndex = dataSet.getChildNodeEndingOffset( targetColumn.getPosition( ),
						sourceColumn.getPosition( ),
						sourceColumn.getCurrentOffset( ) );
				for ( int index = startIndex; index <= endIndex; index++ )
				{
					if ( targetColumn.getECodeAtOffset( index ) != nullValueEcode )
					{
						countValue += dataSet.getLeafBoundarySize( targetColumn.getPosition( ),
								index );
					}
				}
			}
			return countValue;
		}

	}
}
