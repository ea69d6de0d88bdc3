/*
 * Base for tabular cursors read back from a report document. From the query it builds the tables
 * that lay out one row in currentValues and their data types, and it forms the archive stream
 * names. The constructor steps depend on one another: populateColumnToColumn needs group2Column,
 * and populateValueDataTypes needs all the earlier maps. A row holds the non-group-key columns,
 * then the running aggregations on detail rows, then each group from innermost to outermost with
 * its key value, instance id and aggregations, and finally the level-0 aggregations.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.GroupedDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDocumentTabularCursor implements ITabularCursor
{
	protected final static int VERSION_100 = 1;
	protected final static int CURRENT_VERSION = VERSION_100;
	protected final static String DATA_STREAM_POST_FIX = "TabularCursorData";
	protected final static String DATA_STREAM_INDEX_POST_FIX = "TabularCursorDataIndex";
	protected final static String DATA_STREAM_ROW_ID_BREAK_GROUP_LEVEL_POST_FIX = "TabularCursorDataRowId2BreakGroupLevel";
	
	protected ITabularQuery query;
	/**
	 * Indexed by group level from 0 to the group count; level k+1 belongs to the group column at
	 * index k.
	 */
	protected IAggregationDefinition[][] group2Aggr; //Group over aggregation definition.
	protected int[] group2Column; //Group column to query output columns map
	/**
	 * For each group index, the slot in currentValues that holds that group's instance id.
	 */
	protected int[] groupInstanceId2ValueColumn;
	protected int[] column2Column; //map from non-group-key output columns to query output columns.
	/**
	 * Running aggregations whose target level is below the innermost group; null when there are
	 * none.
	 */
	protected IAggregationDefinition[] runningOnDetail;
	
	protected Object[] currentValues;
	/**
	 * Parallel to currentValues: one data type per slot.
	 */
	protected int[] valueTypes;

	protected int count; // count, which record be read
	
	
	public BaseDocumentTabularCursor( ITabularQuery query )
			throws LinkedDataModelException
	{
		super( );
		this.query = query;
		count = -1;
		
		// Each aggregation takes one slot and each group two (its key value and instance id). For
		// example, 3 output columns with 1 group key and 2 aggregations give 2 + 2 + 2 = 6 slots.
		currentValues = new Object[getNonGroupKeyColumn().size() //output column
				       +query.getAggregations( ).size( ) //aggregation 
				       +query.getGroupColumns( ).size() * 2]; //tuple of group id and group column value
	    valueTypes = new int[currentValues.length];
	    
	    //Populate group to aggregation
		populateGroupToAggr( );
		
		populateGroupToColumn( );
		
		populateColumnToColumn( );
		
		populateValueDataTypes( );
	}

	
	/**
	 * Get the non group key columns in the query.
	 */
	private List<IColumnMeta> getNonGroupKeyColumn( )
	{
		// Works on a copy so the query's list is untouched; remove drops only the first element
		// equal to each group column.
		List<IColumnMeta> columns = new ArrayList<IColumnMeta>(query.getColumns( ) );
		for(IGroupDefinition gd: query.getGroupColumns( ))
		{
			columns.remove( gd.getColumn( ) );
		}
		return columns;
	}
	
	/**
	 * Populate value types array.
	 * 
	 * @throws LinkedDataModelException
	 */
	private void populateValueDataTypes( )
			throws LinkedDataModelException
	{
		// Example: columns [A, B, C], groups [A, B], a sum at level 1 and a count at level 0. Slot
		// 0 is C, then group B takes slots 1 (key) and 2 (id), group A takes 3 and 4 with the sum
		// at 5, and the count is at 6: seven slots, matching 1 + 2 + 2*2.
		int currentValuesOffset = 0;
				//non group key output columns
		for(currentValuesOffset = 0; currentValuesOffset < column2Column.length;currentValuesOffset++)
		{
			valueTypes[currentValuesOffset] = query.getColumns( ).get( column2Column[currentValuesOffset] ).getDataType( );
		}
		
		if(runningOnDetail != null )
		{
			for(int i=0;i<runningOnDetail.length;i++)
			{
				valueTypes[currentValuesOffset++] = AggregationConstants.getTargetDataType( runningOnDetail[i] );
			}
		}
		
		groupInstanceId2ValueColumn = new int[query.getGroupColumns( ).size( )];
		
		// Groups are walked from innermost to outermost, and each group's aggregations at level
		// i+1 follow its key and id.
		for(int i=group2Column.length - 1;i>=0;i--)
		{
			valueTypes[currentValuesOffset++] = query.getColumns( ).get( group2Column[i] ).getDataType( );
			valueTypes[currentValuesOffset] = 2; //value type of the group instance id
			
			groupInstanceId2ValueColumn[i] = currentValuesOffset; //Group instance id to value column
			
			currentValuesOffset++;
			for(int j=0;j<group2Aggr[i+1].length;j++)
			{
				valueTypes[currentValuesOffset ++] = AggregationConstants.getTargetDataType( group2Aggr[i+1][j] );
			}
		}
		
		for(int i=0;i<group2Aggr[0].length;i++)
		{
			valueTypes[currentValuesOffset++] = AggregationConstants.getTargetDataType( group2Aggr[0][i] );
		}
		
	}

	
	/**
	 * populate column-column map
	 *
	 */
	private void populateColumnToColumn( )
	{
		// Lists the indices of the output columns that are not group keys, in query order; relies
		// on group2Column already being filled.
		column2Column = new int[getNonGroupKeyColumn().size( )];
		int count = 0;
		for(int j=0;j<query.getColumns( ).size( );j++)
		{
			boolean accept = true;
			for(int i=0;i<group2Column.length;i++)
			{
				if(j == group2Column[i])
				{
					accept = false;
					break;
				}
			}
			
			if(accept)
			{
				column2Column[count++] = j;
			}
		}
	}
	
	/**
	 * populate group-column array
	 * 
	 * @throws LinkedDataModelException
	 */
	private void populateGroupToColumn( ) throws LinkedDataModelException
	{
		// Each group is mapped to the index of the first output column equal to its column; a
		// group column that is not an output column throws GroupColumnNotExistInQueryOutputColumn.
		group2Column = new int[query.getGroupColumns( ).size( )];
		for(int i=0;i<group2Column.length;i++)
		{
			IGroupDefinition group = query.getGroupColumns( ).get( i );
			IColumnMeta meta = group.getColumn( );
			int index = -1;
			for( int j=0;j<query.getColumns( ).size( );j++ )
			{
				if(meta.equals( query.getColumns( ).get( j ) ))
				{
					index = j;
					break;
				}
			}
			
			if(index == -1)
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.GroupColumnNotExistInQueryOutputColumn,
						meta.getName( ) );
			
			group2Column[i] = index;
		}
	}
	
	/**
	 * Populate group-aggregation mapping array
	 */
	private void populateGroupToAggr( ) throws LinkedDataModelException
	{
		List<IAggregationDefinition> detailRunning = new ArrayList<IAggregationDefinition>();
		
		// There is one list per level from 0 to the group count, so every level index used below
		// has a list.
		List<List<IAggregationDefinition>> group2Aggr = new ArrayList<List<IAggregationDefinition>>();
		for( int i=0;i<= query.getGroupColumns( ).size( );i++)
		{
			List<IAggregationDefinition> aggrs = new ArrayList<IAggregationDefinition>( );
			group2Aggr.add( aggrs );
		}
		
		for(IAggregationDefinition aggr:query.getAggregations( ))
		{
			// A running aggregation is placed by the target level that GroupedDataSet computes; a
			// level at or beyond the group count goes to the detail list. Other aggregations use
			// their own group level.
			if(AggregationConstants.isRunning( aggr.getFunction( ) ))
			{
				int groupLevel = GroupedDataSet.getAggregationValueTargetGroupLevel(aggr,query.getGroupColumns( ).size( ));
				if(groupLevel >= query.getGroupColumns( ).size( ))
				{
					detailRunning.add( aggr );
				}
				else
				{
					group2Aggr.get( groupLevel ).add( aggr );
				}
			}
			else
			{
				group2Aggr.get( aggr.getGroupLevel( ) ).add( aggr );
			}
		}
		
		this.group2Aggr = new IAggregationDefinition[group2Aggr.size( )][];
		for(int i=0;i<this.group2Aggr.length;i++)
		{
			this.group2Aggr[i] = group2Aggr.get( i ).toArray( new IAggregationDefinition[0] );
		}
		runningOnDetail = detailRunning.isEmpty( )? null : detailRunning.toArray( new IAggregationDefinition[0] );
	}
	
	
	protected String getDataStreamName(IBaseLinkedDataModelQuery query) throws LinkedDataModelException
	{
		String result = createStreamNameWithPostFix(query, DATA_STREAM_POST_FIX);
		return result;
	}
	
	/**
	 * A top-level query gives "q/postfix". For a nested query, each level up adds its id, plus its
	 * current group id when it has one. For example, child c with group 3 under parent p with
	 * group 1 gives "p/1/c/3/postfix". The query itself must have a current group id, or
	 * IncorrectStatus is thrown.
	 */
	private String createStreamNameWithPostFix(IBaseLinkedDataModelQuery query, String postFix) throws LinkedDataModelException
	{
		if(query.getParent( ) == null)
		{
			return query.getQueryId( ) + "/" + postFix;
		}
		else
		{
			QueryExecutionStatus status = ((LinkedDataModelQueryContext)query.getContext( )).getStatus( );
			String result = "";

			Integer groupId = status.getCurrentQueryGroupId( query );
			if(groupId == null)
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.IncorrectStatus );
			
			result = query.getQueryId( ) + "/" + groupId + "/" + postFix;
			
			while(query.getParent( ) != null)
			{
				query = query.getParent( );
				groupId = status.getCurrentQueryGroupId( query );
				if(groupId == null)
				{
					result = query.getQueryId( ) + "/" + result;
				}
				else
				{
					result = query.getQueryId( ) + "/" + groupId + "/" + result;
				}
			}
			
			return result;
		}
	}
	
	protected String getIndexStreamName(IBaseLinkedDataModelQuery query) throws LinkedDataModelException
	{
		return createStreamNameWithPostFix( query, DATA_STREAM_INDEX_POST_FIX );
	}
	
	protected String getRowId2BreakGroupLevelStreamName(IBaseLinkedDataModelQuery query) throws LinkedDataModelException
	{
		return createStreamNameWithPostFix( query, DATA_STREAM_ROW_ID_BREAK_GROUP_LEVEL_POST_FIX );
	}

}
