/*
 * Replays rows that SerializableTabularCursor stored in a report document. The constructor maps
 * query columns and aggregation names to slots of the shared currentValues array, opens the data,
 * index and row-id streams, and reads the version and the first row's starting level. next()
 * decodes one row at a time; a row carries only the groups it changes, so unchanged outer values
 * stay in currentValues from earlier rows. moveTo uses the index and row-id streams to jump to a
 * row after loading the rows that set its enclosing groups. Subquery cursors are produced by
 * running the subquery for the current group instance.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.Subquery;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;

public class TabularCursor extends BaseDocumentTabularCursor
{
	private DataInputStream dataIn;
	private RAInputStream raIn;
	private RAInputStream raIndexIn;
	private RAInputStream rowIdToGroupLevelIn;
	/**
	 * Level at which the current row starts; set from the first level byte in the constructor,
	 * then taken from the previous row's ending level.
	 */
	private int startingGroupLevel = -1;
	/**
	 * Level byte that follows the current row, i.e. the next row's starting level: -1 before the
	 * first read and at end of stream, 0 after the last row.
	 */
	private int endingGroupLevel = -1;
	/**
	 * Maps a query column position to its slot in currentValues.
	 */
	private int[] values2Column;
	private Map<String, Integer> aggrToIndexMap;
	private int version;
	private Map<String, Subquery> subqueryNameToQuery;
	private int[] rowId2GroupLevel = new int[2];
	
	public TabularCursor(ITabularQuery query, IDocArchiveReader reader) throws LinkedDataModelException
	{
		super(query);
		subqueryNameToQuery = new HashMap<String, Subquery>();
		if ( this.query != null )
		{
			Iterator<Map.Entry<IGroupLocator, Collection<IBaseLinkedDataModelQuery>>> it = this.query.getSubqueries().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> entry = it.next();
				IGroupLocator groupLocator = entry.getKey();
				Iterator<IBaseLinkedDataModelQuery> it1 = entry.getValue().iterator();
				while (it1.hasNext())
				{
					BaseLinkedDataModelQuery temp = (BaseLinkedDataModelQuery) it1.next();
					temp.setContext(query.getContext());
					subqueryNameToQuery.put(temp.getQueryId(), new Subquery(groupLocator, temp));
				}
			}
		}
		this.aggrToIndexMap = new HashMap<String, Integer>();
		this.values2Column = new int[query.getColumns().size()];
		int valuesCount = 0;
		// Slot layout matches SerializableTabularCursor.writeARow. Two detail columns, no
		// running-on-detail aggregations, one group with one aggregation and one overall
		// aggregation give detail slots 0 and 1, group key 2, group instance id 3 (skipped by the
		// extra increment), group aggregation 4 and overall aggregation 5.
		for (valuesCount = 0; valuesCount < this.column2Column.length; valuesCount ++)
		{
			this.values2Column[this.column2Column[valuesCount]] = valuesCount;
		}
		if (this.runningOnDetail != null)
		{
			for (int i = 0; i < this.runningOnDetail.length; i ++)
			{
				aggrToIndexMap.put(this.runningOnDetail[i].getName(), valuesCount++);
			}
		}
		for (int i = this.group2Column.length - 1; i >= 0; i --)
		{
			this.values2Column[this.group2Column[i]] = valuesCount++;
			valuesCount++;
			IAggregationDefinition[] aggrs = this.group2Aggr[i + 1];
			for (int j = 0; j < aggrs.length; j ++)
			{
				aggrToIndexMap.put(aggrs[j].getName(), valuesCount++);
			}
		}
		IAggregationDefinition[] aggrs = this.group2Aggr[0];
		for (int j = 0; j < aggrs.length; j ++)
		{
			aggrToIndexMap.put(aggrs[j].getName(), valuesCount++);
		}
		
		try
		{
			String dataStreamName = getDataStreamName( query );
			if ( !reader.exists( dataStreamName ) )
			{
				throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.InexistReportDocumentStream,
					dataStreamName );
			}
			raIn = reader.getInputStream( dataStreamName );
			dataIn = new DataInputStream( raIn );
			// The version int precedes the first row's starting-level byte; readTabularCursorRow
			// then begins each row at its null flag.
			version = dataIn.readInt( );
			this.startingGroupLevel = dataIn.read();
	
			String indexStreamName = getIndexStreamName( query );
			if ( !reader.exists( indexStreamName ) )
			{
				throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.InexistReportDocumentStream,
					indexStreamName );
			}
			raIndexIn = reader.getInputStream( indexStreamName );
			String rowId2GrouplevelStream = getRowId2BreakGroupLevelStreamName( query );
			if (!reader.exists( rowId2GrouplevelStream ))
			{
				throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.InexistReportDocumentStream,
					rowId2GrouplevelStream );
			}
			rowIdToGroupLevelIn = reader.getInputStream( rowId2GrouplevelStream );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor#next()
	 */
	public boolean next() throws LinkedDataModelException
	{
		try
		{
			// Ending level 0 is the terminating byte after the last row, so no rows remain.
			if (this.endingGroupLevel == 0)
			{
				return false;
			}
			// After the first row, the previous row's ending level is this row's starting level.
			if ( this.endingGroupLevel != -1 )
			{
				this.startingGroupLevel = this.endingGroupLevel;
			}
			this.endingGroupLevel = TabularCursorIOUtil.readTabularCursorRow( dataIn, startingGroupLevel, this.group2Aggr, currentValues, valueTypes);
			if ( endingGroupLevel == -1 )
			{
				return false;
			}
			count ++;
			return true;
		}
		catch ( LinkedDataModelException e )
		{
			// Running out of data while starting at level 0 is treated as having no more rows; any
			// other failure is wrapped and rethrown.
			if ( startingGroupLevel == 0
					&& e.getExceptionErrorCode( ) == LinkedDataModelException.ErrorCode.EOFException )
			{
				return false;
			}
			throw new LinkedDataModelException(e);
		}
	}

	public Object getValue(int columnPosition) throws LinkedDataModelException
	{
		// The slot may hold a value kept from an earlier row, for a group the current row did not
		// change.
		return currentValues[this.values2Column[columnPosition]];		
	}

	public Object getAggregationValue(String aggrName) throws LinkedDataModelException
	{
		return currentValues[this.aggrToIndexMap.get(aggrName)];
	}

	public int getStartingGroupLevel() throws LinkedDataModelException
	{
		return this.startingGroupLevel;
	}

	public int getEndingGroupLevel() throws LinkedDataModelException
	{
		return this.endingGroupLevel;
	}

	public IColumnMeta[] getColumnMeta() throws LinkedDataModelException
	{
		// Metadata comes from the query, since no live source exists.
		return query.getColumns().toArray( new IColumnMeta[0] );
	}

	public List<IAggregationDefinition> getAggregationMeta() throws LinkedDataModelException
	{
		return query.getAggregations();
	}

	public void reset() throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Closing dataIn also closes raIn underneath it; fields are nulled so a repeated call skips
	 * what is already closed.
	 */
	public void close() throws LinkedDataModelException
	{
		try
		{
			if (this.dataIn != null)
			{
				this.dataIn.close();
				this.dataIn = null;
			}
			if (this.raIndexIn != null)
			{
				this.raIndexIn.close();
				this.raIndexIn = null;
			}
			if (this.rowIdToGroupLevelIn != null)
			{
				this.rowIdToGroupLevelIn.close();
				this.rowIdToGroupLevelIn = null;
			}
		}
		catch (IOException e)
		{
			throw new LinkedDataModelException(e);
		}
	}

	public ILinkedDataModelCursor getSubqueryCursor(String subqueryId) throws LinkedDataModelException
	{
		Subquery sub = this.subqueryNameToQuery.get(subqueryId);
		if (sub == null)
		{
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.SubqueryInExist,
					subqueryId );
		}
		if (sub.getQuery() instanceof ITabularQuery)
		{
			QueryExecutionStatus status = ((LinkedDataModelQueryContext)query.getContext( )).getStatus();
			// Group id depends on the subquery's group level: 0 for the whole result, the stored
			// group instance id of the current row for a grouping level, and the row count for a
			// level below all groups, so that each detail row gets its own id.
			int group = sub.getGroupLocator().getGroupLevel();
			int groupId = 0;
			if (group > 0)
			{
				if (group <= this.groupInstanceId2ValueColumn.length)
				{
		            groupId = (Integer)(currentValues[groupInstanceId2ValueColumn[group - 1]]);
				}
				else
				{
					groupId = this.count;
				}
			}
			status.registerQueryGroupId( sub.getQuery(), groupId ); 
			ITabularCursor result = LinkedDataModelQueryExecutor.executeFlatQuery( (ITabularQuery) sub.getQuery() );
			return result;
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean moveTo( int offset ) throws LinkedDataModelException
	{
		try
		{
			// Without groups there are no enclosing group values to load, so the index entry at
			// offset*8 is used directly.
			if ( group2Aggr.length==0 || group2Column.length==0 )
			{
				this.raIndexIn.seek( offset * 8L );
			}
			else 
			{
				// Overall aggregations are stored only in row 0, so when nothing has been read yet
				// that row is decoded first.
				if ( group2Aggr[0].length > 0 && count==-1 )
				{
					this.raIndexIn.seek( 0 );
					this.raIn.seek( this.raIndexIn.readLong( ) );
					startingGroupLevel = dataIn.read();
					next( );
				}
				// Earlier row ids from the row-id index that opened groups enclosing offset; an id
				// equal to offset ends the list and ids not above their predecessor are dropped.
				int[] rowIds4NearestGroups = RowIdToGroupLevelIndex.readNearestStartGroupLevel( rowIdToGroupLevelIn, offset, this.group2Column.length );
				List<Integer> actualToScan = new ArrayList<Integer>( );
				for ( int i=0; i<rowIds4NearestGroups.length; i++ )
				{
					if ( rowIds4NearestGroups[i]==offset )
						break;
					if ( i==0 || rowIds4NearestGroups[i]>rowIds4NearestGroups[i-1])
						actualToScan.add( rowIds4NearestGroups[i] );
				}
				for ( Iterator<Integer> i=actualToScan.iterator( ); i.hasNext( ); )
				{
					int index = i.next( );
					this.raIndexIn.seek( index*8L );
					this.raIn.seek( this.raIndexIn.readLong( ) );
					startingGroupLevel = dataIn.read( );
					// Each row is decoded into currentValues only to load its group values; count
					// and the level fields are not advanced here.
					TabularCursorIOUtil.readTabularCursorRow( dataIn, startingGroupLevel, group2Aggr, currentValues, valueTypes );
				}
				this.raIndexIn.seek( offset*8L );
			}

			// count is set one below the target so the next() call below raises it to offset;
			// resetting endingGroupLevel makes next() keep the starting level just read.
			count = offset-1;
			this.raIn.seek( this.raIndexIn.readLong( ) );
			startingGroupLevel = dataIn.read( );
			endingGroupLevel = -1;
			
			while ( count<offset )
			{
				if ( !next( ) )
				{
					break;
				}
			}
			return count == offset;
		}
		catch ( IOException e )
		{
			// End of stream during the jump means offset lies past the stored rows.
			if ( e instanceof EOFException )
			{
				return false;
			}
			throw new LinkedDataModelException( e );
		}
	}
}
