/*
 * Wraps a live tabular cursor and, as the caller advances it, copies each row it reaches into
 * three report-document streams so that TabularCursor can replay the rows later without the
 * source. The data stream holds a version int followed by rows encoded by TabularCursorIOUtil. The
 * index stream holds one 8-byte data offset per row, so the entry for row n sits at n*8. The third
 * stream records row ids with their starting group levels through RowIdToGroupLevelIndex. The
 * constructor opens all three streams, next() (directly or through moveTo) fills them, and close()
 * finishes them, while the value getters read from the source.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.BaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.IGroupInstanceFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.Subquery;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAOutputStream;

public class SerializableTabularCursor extends BaseDocumentTabularCursor
{

	/**
	 * Live cursor being copied; it must also implement IGroupInstanceFetcher, because the
	 * constructor casts it to that type.
	 */
	private ITabularCursor source;
	private IGroupInstanceFetcher groupInstanceFetcher;
	private DataOutputStream dataOut;
	private RAOutputStream raOut;
	private RAOutputStream indexOut;
	private RAOutputStream rowId2GroupLevelOut;
	/**
	 * Subqueries of this query keyed by query id; getSubqueryCursor uses this map only to reject
	 * unknown ids.
	 */
	private Map<String, Subquery> subqueryNameToQuery = new HashMap<String, Subquery>();
	
	/**
	 * Whether the previously written row used the nullable encoding; writeARow checks it when the
	 * current row has no null of its own.
	 */
	private boolean lastIncludeNull = false;
	
	public SerializableTabularCursor(ITabularQuery query, ITabularCursor source,
			IDocArchiveWriter writer) throws LinkedDataModelException
	{
		super(query );
		this.source = source;
		this.groupInstanceFetcher = (IGroupInstanceFetcher) source;
		// Each subquery is given this query's context before it is indexed, so subquery cursors
		// obtained later run under the same context.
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
		this.populateDataOutStream(query, writer );
		this.populateIndexOutStream(query, writer);
		this.populateRowIdAndGroupLevelOutStream(query, writer);
	}

	/**
	 * Recreates the data stream and writes the leading int 1, which TabularCursor reads back as
	 * its version before the first row's starting-level byte.
	 */
	private void populateDataOutStream(ITabularQuery query,
			IDocArchiveWriter writer) throws LinkedDataModelException
	{
		String dataStreamPath = getDataStreamName( query );
		//Drop the datastream if it is existed.
		if ( writer.exists( dataStreamPath ))
		{
			writer.dropStream( dataStreamPath );
		}
		
		try
		{
			raOut = writer.createOutputStream( dataStreamPath );
			dataOut = new DataOutputStream( raOut );
			dataOut.writeInt( 1 );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	/**
	 * Recreates the index stream; each written row appends one long holding the data-stream offset
	 * where that row begins.
	 */
	private void populateIndexOutStream(ITabularQuery query,
			IDocArchiveWriter writer) throws LinkedDataModelException
	{
		String dataStreamPath = getIndexStreamName( query );
		//Drop the datastream if it is existed.
		if ( writer.exists( dataStreamPath ))
		{
			writer.dropStream( dataStreamPath );
		}
		
		try
		{
			indexOut = writer.createOutputStream( dataStreamPath );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	/**
	 * Recreates the stream written through RowIdToGroupLevelIndex, which TabularCursor.moveTo
	 * reads to find earlier rows that opened the groups enclosing a target row.
	 */
	private void populateRowIdAndGroupLevelOutStream(ITabularQuery query,
			IDocArchiveWriter writer) throws LinkedDataModelException
	{
		String dataStreamPath = getRowId2BreakGroupLevelStreamName( query );
		if ( writer.exists( dataStreamPath ))
		{
			writer.dropStream( dataStreamPath );
		}
		
		try
		{
			rowId2GroupLevelOut = writer.createOutputStream( dataStreamPath );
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
			// Each source row is written as soon as it is reached, so rows the caller only passes
			// over are still stored.
			if (source.next())
			{
				return writeARow(source.getStartingGroupLevel());
			}
			else
			{
				// A count still at -1 when the source is exhausted means no source row was
				// written, so a single row at level 0 is stored to keep the overall aggregation
				// values in the document.
				if (count == -1)
				{
					int startingGroupLevel = 0;
					count++;
					// The placeholder row always uses the nullable encoding, because its detail
					// and group values are null.
					boolean includeNull = true;
					if (startingGroupLevel <= this.group2Column.length)
					{
						RowIdToGroupLevelIndex.write( rowId2GroupLevelOut, count, startingGroupLevel );
					}
					// fill column values
					int currentValuesOffset = 0;
					for (currentValuesOffset = 0; currentValuesOffset < this.column2Column.length; currentValuesOffset++)
					{
					    currentValues[currentValuesOffset] = null;
					}
					// fill running on detail values
					if (this.runningOnDetail != null)
					{
						for (int i = 0; i < this.runningOnDetail.length; i++)
						{
							currentValues[currentValuesOffset] = null;
							currentValuesOffset++;
						}
					}
					int changedGroupLevel = startingGroupLevel == 0 ? 0
							: startingGroupLevel - 1;
					for (int i = group2Column.length - 1; i >= changedGroupLevel; i--)
					{
						currentValues[currentValuesOffset] = null;
						currentValuesOffset++;
						currentValues[currentValuesOffset++] = 0;
						for (int j = 0; j < group2Aggr[i + 1].length; j++)
						{
							currentValues[currentValuesOffset] =source.getAggregationValue(group2Aggr[i + 1][j].getName());
							currentValuesOffset++;
						}
					}
					// fill overall aggregation values
					for (int i = 0; i < this.group2Aggr[0].length; i++)
					{
						currentValues[currentValuesOffset] = source.getAggregationValue(group2Aggr[0][i].getName());
						currentValuesOffset++;
					}
					// No terminating 0 follows this row, so TabularCursor reads -1 as its ending
					// level and its next() returns false, although the row's values have been
					// loaded into its array.
					indexOut.writeLong( raOut.getOffset());
					TabularCursorIOUtil.writeTabularCursorRow(dataOut, 0, group2Aggr, currentValues, valueTypes, includeNull);
					return false;
				}
				else
				{
					try
					{
						// Terminating byte: TabularCursor reads it as the last row's ending group
						// level 0 and stops on its following call.
						this.dataOut.write( 0 );
						return false;
					}
					catch ( IOException e )
					{
						throw new LinkedDataModelException( e );
					}
				}
			}
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/**
	 * Encodes the source's current row; startingGroupLevel is the outermost group level that
	 * begins at this row, with 0 marking the first row.
	 */
	private boolean writeARow(int startingGroupLevel ) throws LinkedDataModelException, IOException
	{
		count++;
		boolean includeNull = false;
		if(startingGroupLevel <= this.group2Column.length)
		{
			RowIdToGroupLevelIndex.write( rowId2GroupLevelOut, count, startingGroupLevel );
		}
	    // fill column values
	    int currentValuesOffset = 0;
	    for ( currentValuesOffset = 0;  currentValuesOffset < this.column2Column.length; currentValuesOffset++ )
	    {
	    	currentValues[currentValuesOffset] = this.source.getValue(column2Column[currentValuesOffset]);
	    	if (currentValues[currentValuesOffset] == null)
	    		includeNull = true;
	    }
	    // fill running on detail values
	    if ( this.runningOnDetail != null )
	    {
	        for (int i = 0; i < this.runningOnDetail.length; i++)
	        {
	            currentValues[currentValuesOffset] = this.source.getAggregationValue( this.runningOnDetail[i].getName());
	            if (currentValues[currentValuesOffset] == null)
		    		includeNull = true;
	            currentValuesOffset++;
	        }
	    }
	    // Only groups at or inside the changed level are refilled, and outer groups keep their
	    // earlier values. With three groups and startingGroupLevel 2, changedGroupLevel is 1, so
	    // indexes 2 and 1 (levels 3 and 2) are written and index 0 is not. Levels 0 and 1 both
	    // refill every group.
	    int changedGroupLevel = startingGroupLevel == 0 ? 0: startingGroupLevel - 1;
	    for (int i = group2Column.length - 1; i >= changedGroupLevel; i--)
	    {
		    currentValues[currentValuesOffset] = this.source.getValue(group2Column[i]);
		    if (currentValues[currentValuesOffset] == null)
	    		includeNull = true;
		    currentValuesOffset++;
		    // The group instance id sits right after the group key;
		    // TabularCursor.getSubqueryCursor reads it back to register subqueries per group.
		    currentValues[currentValuesOffset++] = groupInstanceFetcher.getGroupInstanceId(i+1);
			for (int j = 0; j < group2Aggr[i + 1].length; j++)
			{
				currentValues[currentValuesOffset] = source.getAggregationValue(group2Aggr[i + 1][j].getName());
				if (currentValues[currentValuesOffset] == null)
		    		includeNull = true;
				currentValuesOffset ++;
			}
	    }
		
	    // fill overall aggregation values
		if ( startingGroupLevel == 0 )
		{
		    for (int i = 0; i < this.group2Aggr[0].length; i++)
		    {
		        currentValues[currentValuesOffset] = source.getAggregationValue(this.group2Aggr[0][i].getName());
		        if (currentValues[currentValuesOffset] == null)
		    		includeNull = true;
		        currentValuesOffset++;
		    }
		}
		// The index entry is written before the row, so it points at the row's starting-level
		// byte, which moveTo reads first after seeking.
		indexOut.writeLong( raOut.getOffset());
		// When this row has no null but the previous row did, positions past currentValuesOffset,
		// which still hold values from earlier rows, are scanned, and any null found there keeps
		// the nullable encoding.
		if (!includeNull && this.lastIncludeNull)
		{
			for (int i = currentValuesOffset; i < currentValues.length; i++)
			{
				if (currentValues[i] == null)
				{
					includeNull = true;
					break;
				}
			}
		}
		TabularCursorIOUtil.writeTabularCursorRow(dataOut, startingGroupLevel, group2Aggr, currentValues, valueTypes, includeNull);
		lastIncludeNull = includeNull;
		return true;
	}
	
	/**
	 * Getters read from the source, not from the written copy.
	 */
	public Object getValue(int columnPosition) throws LinkedDataModelException
	{
		return this.source.getValue(columnPosition);
	}

	public Object getAggregationValue(String aggrName)
			throws LinkedDataModelException
	{
		return this.source.getAggregationValue(aggrName);
	}

	public int getStartingGroupLevel() throws LinkedDataModelException
	{
		return this.source.getStartingGroupLevel();
	}

	public int getEndingGroupLevel() throws LinkedDataModelException
	{
		return this.source.getEndingGroupLevel();
	}

	public IColumnMeta[] getColumnMeta() throws LinkedDataModelException
	{
		return this.source.getColumnMeta();
	}

	public List<IAggregationDefinition> getAggregationMeta() throws LinkedDataModelException
	{
		return this.source.getAggregationMeta();
	}

	/**
	 * Rows already written cannot be replayed, so reset is refused with IncorrectStatus.
	 */
	public void reset() throws LinkedDataModelException
	{
		throw new LinkedDataModelException(
				LinkedDataModelException.ErrorCode.IncorrectStatus);
	}

	/**
	 * The source is closed first; the stream fields are nulled afterwards, so a second call closes
	 * the source again but skips the streams.
	 */
	public void close() throws LinkedDataModelException
	{
		this.source.close();
		try
		{
			if (this.dataOut != null)
			{
				this.dataOut.close();
				
				this.raOut.close();
				this.indexOut.close();
				this.rowId2GroupLevelOut.close();
				
				this.dataOut = null;
				this.raOut = null;
				this.indexOut = null;
				this.rowId2GroupLevelOut = null;
			}
		}
		catch (IOException e)
		{
			throw new LinkedDataModelException(e);
		}
	}


	public ILinkedDataModelCursor getSubqueryCursor(String subqueryId) throws LinkedDataModelException
	{
		// The local map only validates the id, and the cursor itself comes from the source.
		Subquery subquery = this.subqueryNameToQuery.get(subqueryId);
		if (subquery == null)
		{
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.SubqueryInExist, 
					subqueryId );
		}
		
		ITabularCursor tabular = (ITabularCursor) this.source.getSubqueryCursor(subqueryId);
		return tabular;
	}

	@Override
	public boolean moveTo( int offset ) throws LinkedDataModelException
	{
		// Moves forward only, and each step writes the passed row. An offset at or below count
		// causes no move, and the result is true only when count ends exactly at offset.
		while ( count<offset )
		{	if ( !next( ) )
				break;
		}
		return count == offset;
	}
	
}
