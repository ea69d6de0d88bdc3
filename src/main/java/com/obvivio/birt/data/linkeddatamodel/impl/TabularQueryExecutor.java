/*
 * Runs a tabular query over a linked data model and returns a row cursor, either by reading a
 * stored result from the context's document reader or by building the result. When building,
 * execute gathers the columns that sorts, groups, filters and aggregations need, splits the
 * filters into first-priority and last-priority buckets, and builds a joined row iterator with the
 * first-priority plain selector filters. With no groups, aggregations, column top/bottom filters
 * or subqueries, the joined rows go straight to a detail or summary row producer, sorted only when
 * needed. Otherwise rows are sorted by group columns, filtered through a ColumnBuffer, grouped
 * with aggregations and time functions, then filtered again by last-priority filters. Timings go
 * to the context's status queue, and a document writer in the context makes the result be wrapped
 * for serialization.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.AliasDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.ILinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOrderDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.document.tabular.SerializableTabularCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.document.tabular.TabularCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.FilterEvaluatorFactory;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.ITopBottomFilterEvaluator;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SingleColumnValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaDataSetJoinKeyColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggrValueCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.TimeFunctionCalculator;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Tabular query use case only
 */

public class TabularQueryExecutor extends BaseQueryExecutor
{
	/**
	 * Shared by all instances; only info-level timing lines, tagged with the query id, are written
	 * through it.
	 */
	private static Logger logger = Logger.getLogger( TabularQueryExecutor.class.getName( ) );

	/** Constructor for TabularQueryExecutor */

	public TabularQueryExecutor( ) throws LinkedDataModelException
	{
		super( );
	}

	/**
	 * Executes the query to produce a cursor.
	 * 
	 * @param baseData
	 *            : if specified this query is the sub query and the result row data set will be based on row data set
	 * @throws LinkedDataModelException
	 */

	public ITabularCursor execute( ITabularQuery query, IFlatDataSetIterator baseData ) throws LinkedDataModelException
	{
		// This start time feeds both the log lines and the ExecuteTabularQuery status entry
		// written at the end.
		long start = System.currentTimeMillis( );
		if ( query.getContext( ) != null )
		{
			ILinkedDataModelQueryContext context = query.getContext( );
			// A document reader means the result was stored earlier: it is read back at once, with
			// no join, filtering or status entries for this call.
			if ( context.getDocReader( ) != null )
			{
				return new TabularCursor( query, context.getDocReader( ) );
			}
		}
		// The flag is true only when baseData is given, that is, when this query runs as a sub
		// query over another query's rows.
		preProcessFilter( query, baseData == null ? false : true );

		// check sort and group
		Set<IColumnMeta> mustIncludedColumn = new HashSet<IColumnMeta>( );
		// Sort and group columns must survive the join so the later SortedDataSet and grouping
		// steps can read them.
		Iterator sortIterator = query.getSorts( ).iterator( );
		while ( sortIterator.hasNext( ) )
		{
			IOrderDefinition sort = (ISortDefinition) sortIterator.next( );
			mustIncludedColumn.add( sort.getColumn( ) );
		}
		for ( IGroupDefinition group : query.getGroupColumns( ) )
		{
			mustIncludedColumn.add( group.getColumn( ) );
		}

		// check filters
		for ( IFilterDefinition filter : query.getFilters( ) )
		{
			// Only selector filters add required columns here; the other filter kinds reach their
			// columns through the aggregation step below.
			if ( filter instanceof ISelectorFilterDefinition )
			{
				ISelectorFilterDefinition selector = (ISelectorFilterDefinition) filter;
				// A plain target column is kept as it is. For a formula target the formula's
				// referred columns are kept instead, and the formula column itself is also kept
				// only for top/bottom operators.
				if ( selector.getTargetColumn( ).getDecorateType( ) != IColumnMeta.ColumnDecorator.FORMULA )
				{
					mustIncludedColumn.add( selector.getTargetColumn( ) );
				}
				else
				{
					// we assume aggregation must be involved in filter for top/bottom N (top/bottom percent as
					// well?),so go into here only when the filter column on top of formula
					if ( LinkedDataModelQueryExecutor.isTopBottomFilter( selector.getOperator( ) ) )
					{
						mustIncludedColumn.add( selector.getTargetColumn( ) );
					}
					mustIncludedColumn.addAll( ((ColumnMeta) selector.getTargetColumn( ))
							.getFormula( )
							.getReferredColumn( ) );
				}
			}
		}

		// check aggregations
		mustIncludedColumn.addAll( populateMustIncludedColumnFromAggrFilter( query.getAggregations( ) ) );

		// prepare filters
		Set<ISelectorFilterDefinition> selectorFiltersP1 = new HashSet<ISelectorFilterDefinition>( );
		List<IAggregationFilterDefinition> aggregationFiltersP1 = new ArrayList<IAggregationFilterDefinition>( );
		List<IAggregationFilterDefinition> topNAggregationFiltersP1 = new ArrayList<IAggregationFilterDefinition>( );
		Set<FormulaWithAggregationFilterDefinition> selectorFilterWithAggrP1 = new HashSet<FormulaWithAggregationFilterDefinition>( );
		List<ISelectorFilterDefinition> topNOnColumnP1 = new ArrayList<ISelectorFilterDefinition>( );
		// First-priority filters are sorted into five buckets; only selectorFiltersP1 is pushed
		// into the join, the rest are applied to a ColumnBuffer after the join.
		populateFilters( query,
				selectorFiltersP1,
				aggregationFiltersP1,
				topNAggregationFiltersP1,
				selectorFilterWithAggrP1,
				topNOnColumnP1,
				IPrioritizable.Priority.FIRST );

		IFlatDataSetIterator node = null;

		// force to use the leafLevel if column on that dataSet involved in the aggregation
		// expression/formula/filter
		Set<IColumnMeta> columnUsedInQuery = getColumnsUsedInQuery( query );

		// force to go to detail
		if ( forceGoToDetailMost( query ) )
		{
			Set<IDataSet> dataSets = new HashSet<IDataSet>( );

			for ( IColumnMeta meta : columnUsedInQuery )
			{
				dataSets.add( meta.getDataSet( ) );
			}

			for ( IDataSet dataSet : dataSets )
			{
				if ( dataSet instanceof AliasDataSet )
				{
					( (AliasDataSet) dataSet ).forceInclLeafLevel( );
				}
				// The column at leafColumnStartingPosition stands for the leaf level of that data
				// set in the required set.
				mustIncludedColumn.add( new ColumnMeta( dataSet, dataSet.leafColumnStartingPosition( ) ) );
			}
		}

		// A top-level query joins along its links; a sub query builds its join node on the given
		// base rows and needs only the required columns and the first-priority selectors.
		if ( baseData == null )
		{
			node = JoinNodePopulator.populateJoinNode( query.getLinks( ),
					selectorFiltersP1,
					mustIncludedColumn,
					columnUsedInQuery,
					query.isSummary( ) );
		}
		else
		{
			node = JoinNodePopulator.populateJoinNode( baseData, mustIncludedColumn, selectorFiltersP1 );
		}

		Set<ISelectorFilterDefinition> selectorFiltersP2 = new HashSet<ISelectorFilterDefinition>( );
		List<IAggregationFilterDefinition> aggregationFiltersP2 = new ArrayList<IAggregationFilterDefinition>( );
		List<IAggregationFilterDefinition> topNAggregationFiltersP2 = new ArrayList<IAggregationFilterDefinition>( );
		Set<FormulaWithAggregationFilterDefinition> selectorFilterWithAggrP2 = new HashSet<FormulaWithAggregationFilterDefinition>( );
		List<ISelectorFilterDefinition> topNOnColumnP2 = new ArrayList<ISelectorFilterDefinition>( );
		// Last-priority (viewing-time) filters are bucketed after the join because they act on
		// already joined or grouped rows.
		populateFilters( query,
				selectorFiltersP2,
				aggregationFiltersP2,
				topNAggregationFiltersP2,
				selectorFilterWithAggrP2,
				topNOnColumnP2,
				IPrioritizable.Priority.LAST );

		ITabularCursor result = null;
		// Simple path. Aggregation filters come only from group definitions, so with no groups
		// those buckets are empty too; subqueries force the grouped path even without groups.
		if ( query.getGroupColumns( ).isEmpty( ) && query.getAggregations( ).isEmpty( )
				&& topNOnColumnP1.isEmpty( )
				&& topNOnColumnP2.isEmpty( )
				&& query.getSubqueries( ).isEmpty( ) )
		{
			// if there is no group and aggregation and top n, then don't create GroupedSortedDataSet here
			if ( selectorFiltersP2.isEmpty( ) == false )
			{
				// Last-priority selectors are applied by joining the current node again with no
				// extra required columns.
				node = JoinNodePopulator.populateJoinNode( node, new HashSet( ), selectorFiltersP2 );
			}

			// if formula join key column is involved, we still need to use sorted dataset
			IColumn[] columns = node.getColumns( );
			boolean forceUsingSortedDataSet = false;

			for ( IColumn column : columns )
			{
				if ( column instanceof FormulaDataSetJoinKeyColumn )
				{
					// A formula join key column forces the sorted path even when the query has no
					// sorts.
					forceUsingSortedDataSet = true;
				}
			}

			if ( query.getSorts( ).isEmpty( ) && forceUsingSortedDataSet == false )
			{
				if ( query.isSummary( ) == false )
				{
					// Unsorted detail rows are streamed from the join node, wrapped to look one
					// row ahead.
					result = new LookAheadOneRowWrapper( new DetailRowProducer( node,
							query.getColumns( ).toArray( new IColumnMeta[0] ),
							query ), query );
				}
				else
				{
					// An unsorted summary still goes through SortedDataSet and GroupedDataSet,
					// both with empty column lists, so SummaryRowProducer receives a grouped
					// input.
					result = new SummaryRowProducer( new GroupedDataSet( new SortedDataSet( node,
							new IColumnMeta[0],
							new boolean[0] ), new IColumnMeta[0] ), query );
				}
			}
			else
			{
				// Position i of both arrays describes the same sort, in the query's sort order.
				boolean[] sortdirection = new boolean[query.getSorts( ).size( )];
				IColumnMeta[] sortColumn = new IColumnMeta[query.getSorts( ).size( )];
				for ( int i = 0; i < sortdirection.length; i++ )
				{
					IOrderDefinition sd = (IOrderDefinition) query.getSorts( ).get( i );
					sortColumn[i] = sd.getColumn( );
					sortdirection[i] = sd.isAsc( );
				}

				if ( query.isSummary( ) == false )
				{
					result = new DetailRowProducer( new SortedDataSet( query, node, sortColumn, sortdirection ),
							query.getColumns( ).toArray( new IColumnMeta[0] ),
							query );
				}
				else
				{
					result = new SummaryRowProducer( new GroupedDataSet( new SortedDataSet( query,
							node,
							sortColumn,
							sortdirection ), new IColumnMeta[0] ), query );
				}

			}

		}
		else
		{
			// Grouped path: its first-priority work is timed separately as
			// FinishFirstPriorityOperation.
			long firstPriorityStart = System.currentTimeMillis( );
			List<IOrderDefinition> orders = new ArrayList<IOrderDefinition>( );
			// Group columns sort first so rows of one group are adjacent. Detail queries then add
			// their own sorts: groups [region] plus sort [amount desc] give sortColumn [region,
			// amount] and sortDirection [region's direction, false]. Summary queries skip the
			// query sorts here.
			orders.addAll( query.getGroupColumns( ) );
			if ( query.isSummary( ) == false )
			{
				orders.addAll( query.getSorts( ) );
			}

			boolean[] sortDirection = new boolean[orders.size( )];
			IColumnMeta[] sortColumn = new IColumnMeta[orders.size( )];

			for ( int i = 0; i < orders.size( ); i++ )
			{
				sortDirection[i] = orders.get( i ).isAsc( );
				sortColumn[i] = orders.get( i ).getColumn( );
			}

			SortedDataSet sorted = null;
			ColumnBuffer buffer = null;
			// if no filter needs processing, do not use buffer
			if ( aggregationFiltersP1.isEmpty( ) && topNAggregationFiltersP1.isEmpty( )
					&& selectorFilterWithAggrP1.isEmpty( )
					&& topNOnColumnP1.isEmpty( )
					&& aggregationFiltersP2.isEmpty( )
					&& topNAggregationFiltersP2.isEmpty( )
					&& selectorFiltersP2.isEmpty( )
					&& selectorFilterWithAggrP2.isEmpty( )
					&& topNOnColumnP2.isEmpty( ) )
			{
				sorted = createSortedDataSet( query, node, sortDirection, sortColumn );
			}
			else
			{
				// A buffer is created when any filter of either priority is pending, so the
				// last-priority branches below always find a buffer. The three first-priority
				// steps run in this order on that one buffer.
				buffer = createBuffer( query, node, sortColumn );
				// process normal filter first
				processNormalAggrFilter( query,
						aggregationFiltersP1,
						selectorFilterWithAggrP1,
						sortDirection,
						sortColumn,
						buffer );
				// Top/bottom aggregation filters go through createInternalTopNFilters and then the
				// same aggregation-filter routine, with an empty formula filter set.
				processNormalAggrFilter( query,
						createInternalTopNFilters( topNAggregationFiltersP1 ),
						new HashSet<FormulaWithAggregationFilterDefinition>( ),
						sortDirection,
						sortColumn,
						buffer );

				processTopNOnColumnFilter( query, topNOnColumnP1, buffer );

				// Sorting reads from the buffer as the filters left it, not from the raw join
				// node.
				sorted = createSortedDataSet( query, sortDirection, sortColumn, buffer );

			}
			long firstPriorityEnd = System.currentTimeMillis( );
			( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
					.enqueue( query.getQueryId( ),
							QueryExecutionStatus.ExecutionStatus.FinishFirstPriorityOperation,
							firstPriorityEnd - firstPriorityStart );
			if ( query.isSummary( ) )
			{

				// GroupedSortedDataSet is chosen when the aggregations need extra columns;
				// GroupedDataSet instead also receives whether the query has subqueries.
				boolean usedGroupedSortedDataSet = populateMustIncludedColumnFromAggrFilter( query.getAggregations( ) ).isEmpty( )
						== false;
				GroupedDataSet gds = usedGroupedSortedDataSet ? new GroupedSortedDataSet( query,
						sorted,
						getGroupColumn( query ),
						query.getAggregations( ),
						(LinkedDataModelQueryContext) query.getContext( ) ) : new GroupedDataSet( query,
						sorted,
						getGroupColumn( query ),
						query.getAggregations( ),
						query.getSubqueries( ).size( ) > 0,
						(LinkedDataModelQueryContext) query.getContext( ) );
				// Time functions run after grouping because they work on the per-group aggregation
				// values.
				executeTimeFunctions( gds, query.getAggregations( ) );

				// With no last-priority filter, value getters are bound for formula-based group
				// sorts and the groups are sorted as the group definitions ask.
				if ( aggregationFiltersP2.isEmpty( )
						&& selectorFiltersP2.isEmpty( )
						&& selectorFilterWithAggrP2.isEmpty( )
						&& topNOnColumnP2.isEmpty( )
						&& topNAggregationFiltersP2.isEmpty( ) )
				{
					prepareFormulasForSort( query.getGroupColumns( ), gds );
					gds.sort( query.getGroupColumns( ) );
					result = new SummaryRowProducer( gds, query );
				}
				else
				{
					// The buffer may be replaced inside processViewingTimeFilter, so the returned
					// buffer must be used from here on.
					buffer = processViewingTimeFilter( query,
							selectorFiltersP2,
							aggregationFiltersP2,
							selectorFilterWithAggrP2,
							topNOnColumnP2,
							topNAggregationFiltersP2,
							sortDirection,
							sortColumn,
							buffer );

					sorted = createSortedDataSet( query, sortDirection, sortColumn, buffer );
					// temp is built with no aggregation list; its aggregation values come from
					// gds, which was grouped before the viewing-time filters ran.
					GroupedDataSet temp = usedGroupedSortedDataSet ? new GroupedSortedDataSet( query,
							sorted,
							getGroupColumn( query ),
							null,
							(LinkedDataModelQueryContext) query.getContext( ) ) : new GroupedDataSet( sorted,
							getGroupColumn( query ),
							null, query.getSubqueries( ).size( ) > 0,
							(LinkedDataModelQueryContext) query.getContext( ) );
					gds.populateAggrForViewFilter( temp );

					prepareFormulasForSort( query.getGroupColumns( ), temp );
					temp.sort( query.getGroupColumns( ) );
					result = new SummaryRowProducer( temp, query );
				}

			}
			else
			{
				// Detail grouped queries always use GroupedSortedDataSet, whatever the
				// aggregations need.
				GroupedSortedDataSet gsds = new GroupedSortedDataSet( query,
						sorted,
						getGroupColumn( query ),
						query.getAggregations( ),
						(LinkedDataModelQueryContext) query.getContext( ) );
				executeTimeFunctions( gsds, query.getAggregations( ) );

				if ( aggregationFiltersP2.isEmpty( )
						&& selectorFiltersP2.isEmpty( )
						&& selectorFilterWithAggrP2.isEmpty( )
						&& topNOnColumnP2.isEmpty( )
						&& topNAggregationFiltersP2.isEmpty( ) )
				{
					prepareFormulasForSort( query.getGroupColumns( ), gsds );
					gsds.sort( query.getGroupColumns( ) );
					result = new DetailRowProducer( gsds, query.getColumns( ).toArray( new IColumnMeta[0] ), query );
				}
				else
				{
					buffer = processViewingTimeFilter( query,
							selectorFiltersP2,
							aggregationFiltersP2,
							selectorFilterWithAggrP2,
							topNOnColumnP2,
							topNAggregationFiltersP2,
							sortDirection,
							sortColumn,
							buffer );

					sorted = createSortedDataSet( query, sortDirection, sortColumn, buffer );
					// This regrouping uses the constructor without a context, and it gets its
					// aggregation values from gsds as in the summary branch.
					GroupedSortedDataSet temp = new GroupedSortedDataSet( query,
							sorted,
							getGroupColumn( query ),
							null );
					gsds.populateAggrForViewFilter( temp );

					prepareFormulasForSort( query.getGroupColumns( ), temp );
					temp.sort( query.getGroupColumns( ) );
					result = new DetailRowProducer( temp, query.getColumns( ).toArray( new IColumnMeta[0] ), query );
				}

			}
		}

		// Time so far, before any serialization wrapper is added.
		logger.info( "[" + query.getQueryId( )
				+ "]"
				+ " Executor Tabular Query before populate final iterator uses: "
				+ ( System.currentTimeMillis( ) - start ) );

		if ( query.getContext( ) != null )
		{
			ILinkedDataModelQueryContext context = query.getContext( );
			if ( context.getDocWriter( ) != null )
			{
				// With a document writer the cursor is wrapped so the rows are written while being
				// read, which a later run can replay through TabularCursor.
				result = new SerializableTabularCursor( query, result, context.getDocWriter( ) );
			}
		}

		long end = System.currentTimeMillis( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.enqueue( query.getQueryId( ),
						QueryExecutionStatus.ExecutionStatus.ExecuteTabularQuery,
						end - start );
		logger.info( "[" + query.getQueryId( ) + "]" + " Executor Tabular Query  uses: " + ( end - start ) );
		// The whole status stream for this query id is logged as one line.
		String status = ( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.streamExecutionStatus( query.getQueryId( ) );
		logger.info( status );
		return result;
	}

	private void processTopNOnColumnFilter( ITabularQuery query, List<ISelectorFilterDefinition> topNOnColumn,
			ColumnBuffer buffer ) throws LinkedDataModelException
	{
		// No column top/bottom filters leaves the buffer untouched.
		if ( topNOnColumn.isEmpty( ) )
		{
			return;
		}

		int overallSize = 0;
		// Percent operators need the total row weight, so the buffer is read once just to sum
		// populateOverallFactor: rows with factors 2, 1 and 4 give overallSize 7. Without a
		// percent operator, 0 is passed.
		if ( containsPercent( topNOnColumn ) )
		{
			IFlatDataSetIterator percentIterator = buffer.getIterator( );
			FactorFetcher fetcher = new FactorFetcher( percentIterator.getColumns( ) );
			while ( percentIterator.next( ) )
			{
				overallSize += fetcher.populateOverallFactor( );
			}
		}

		List<ITopBottomFilterEvaluator> evaluators = new ArrayList<ITopBottomFilterEvaluator>( );

		IFlatDataSetIterator bufferIterator = buffer.getIterator( );

		// Each buffer column whose data set equals the target's data set gets its own evaluator,
		// so one filter may add several evaluators, or none.
		for ( ISelectorFilterDefinition filter : topNOnColumn )
		{
			IColumnMeta target = filter.getTargetColumn( );
			for ( IColumn column : bufferIterator.getColumns( ) )
			{
				if ( column.getDataSet( ).equals( target.getDataSet( ) ) )
				{
					UpperColumnEcodeGetter getter = new UpperColumnEcodeGetter( column, target );
					evaluators.add( FilterEvaluatorFactory.getEvaluator( filter, getter, overallSize ) );
				}
			}

		}

		// Second pass over the buffer: every evaluator sees each row's factor in the same row
		// order.
		FactorFetcher fetcher = new FactorFetcher( bufferIterator.getColumns( ) );
		while ( bufferIterator.next( ) )
		{
			int factor = fetcher.populateOverallFactor( );
			for ( ITopBottomFilterEvaluator evaluator : evaluators )
			{
				evaluator.onRow( factor );
			}
		}

		// A row survives only if every evaluator keeps it; for example {1, 2, 5} intersected with
		// {2, 5, 7} leaves {2, 5}.
		IntSet result = null;
		for ( ITopBottomFilterEvaluator evaluator : evaluators )
		{
			if ( result == null )
			{
				result = evaluator.getFilteredResult( );
			}
			else
			{
				result = result.intersection( evaluator.getFilteredResult( ) );
			}
		}

		buffer.applyFilter( result );
	}

	/**
	 * Returns true on the first TOP_PERCENT or BOTTOM_PERCENT operator; an empty list gives false.
	 */
	private boolean containsPercent( List<ISelectorFilterDefinition> selectors )
	{
		for ( ISelectorFilterDefinition selector : selectors )
		{
			if ( selector.getOperator( ) == IFilterDefinition.FilterFunction.TOP_PERCENT
					|| selector.getOperator( ) == IFilterDefinition.FilterFunction.BOTTOM_PERCENT )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Note that the SortedDataSet constructor takes the columns before the directions, the reverse
	 * of this method's parameters.
	 */
	private SortedDataSet createSortedDataSet( ITabularQuery query, boolean[] sortDirection, IColumnMeta[] sortColumn,
			ColumnBuffer buffer ) throws LinkedDataModelException
	{
		SortedDataSet sorted = new SortedDataSet( query, buffer, sortColumn, sortDirection );
		return sorted;
	}

	private SortedDataSet createSortedDataSet( ITabularQuery query, IFlatDataSetIterator node, boolean[] sortDirection,
			IColumnMeta[] sortColumn ) throws LinkedDataModelException
	{
		return new SortedDataSet( query, node, sortColumn, sortDirection );
	}

	/**
	 * The sort columns passed here are the group-then-sort columns built in execute.
	 */
	private ColumnBuffer createBuffer( ITabularQuery query, IFlatDataSetIterator node, IColumnMeta[] sortColumn )
			throws LinkedDataModelException
	{
		ColumnBuffer buffer;
		buffer = new ColumnBuffer( query, node, sortColumn );
		return buffer;
	}

	/**
	 * Applies the last-priority filters in a fixed order: plain selectors, aggregation and formula
	 * filters, top/bottom aggregation filters, then column top/bottom filters. Only the first step
	 * can replace the buffer, so callers must take the returned one.
	 */
	protected ColumnBuffer processViewingTimeFilter( ITabularQuery query,
			Set<ISelectorFilterDefinition> selectorFiltersP2,
			List<IAggregationFilterDefinition> aggregationFiltersP2,
			Set<FormulaWithAggregationFilterDefinition> selectorFilterWithAggrP2,
			List<ISelectorFilterDefinition> topNOnColumnFilterP2,
			List<IAggregationFilterDefinition> topNAggregationFilterP2, boolean[] sortDirection,
			IColumnMeta[] sortColumn, ColumnBuffer buffer ) throws LinkedDataModelException
	{
		if ( selectorFiltersP2.isEmpty( ) == false )
		{
			// Plain selectors are applied by joining over the buffer's rows; the new buffer keys
			// on all columns of that join instead of the sort columns.
			IFlatDataSetIterator temp = JoinNodePopulator.populateJoinNode( buffer.getIterator( ),
					new HashSet( ),
					selectorFiltersP2 );
			buffer = new ColumnBuffer( query, temp, temp.getColumns( ) );
		}
		if ( aggregationFiltersP2.isEmpty( ) == false || selectorFilterWithAggrP2.isEmpty( ) == false )
		{
			processNormalAggrFilter( query,
					aggregationFiltersP2,
					selectorFilterWithAggrP2,
					sortDirection,
					sortColumn,
					buffer );
		}
		if ( topNAggregationFilterP2.isEmpty( ) == false )
		{
			processNormalAggrFilter( query,
					createInternalTopNFilters( topNAggregationFilterP2 ),
					new HashSet<FormulaWithAggregationFilterDefinition>( ),
					sortDirection,
					sortColumn,
					buffer );
		}
		if ( topNOnColumnFilterP2.isEmpty( ) == false )
		{
			processTopNOnColumnFilter( query, topNOnColumnFilterP2, buffer );
		}
		return buffer;
	}

	/**
	 * True when a running aggregation targets a plain column (decorator NONE or null) or a formula
	 * that refers to at least one column. No aggregations, or none running, gives false.
	 */
	private boolean forceGoToDetailMost( ITabularQuery query ) throws LinkedDataModelException
	{
		for ( IAggregationDefinition aggr : query.getAggregations( ) )
		{
			if ( AggregationConstants.isRunning( aggr.getFunction( ) ) && aggr.getTargetColumn( ) != null )
			{
				ColumnMeta cm = (ColumnMeta) aggr.getTargetColumn( );
				if ( cm.getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE || cm.getDecorateType( ) == null )
				{
					return true;
				}
				else
				{
					if ( cm.getFormula( ) != null && cm.getFormula( ).getReferredColumn( ).isEmpty( ) == false )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fills the buckets with the filters at one priority; execute calls it once for FIRST and once
	 * for LAST, so each filter lands only in the buckets of its own priority.
	 */
	private void populateFilters( ITabularQuery query, Set<ISelectorFilterDefinition> selectorFilters,
			List<IAggregationFilterDefinition> aggregationFilters,
			List<IAggregationFilterDefinition> topNAggregationFilters,
			Set<FormulaWithAggregationFilterDefinition> aggregationFormulaSelectorFilter,
			List<ISelectorFilterDefinition> topNOnColumn, IPrioritizable.Priority priority )
			throws LinkedDataModelException
	{
		// Query-level filters: selectors split by top/bottom operator, formula-with-aggregation
		// filters go to their set, and any other kind fails with UnsupportedQueryFilter.
		for ( IFilterDefinition selector : query.getFilters( ) )
		{
			if ( selector.atPriority( priority ) )
			{
				if ( selector instanceof ISelectorFilterDefinition )
				{
					ISelectorFilterDefinition selectorFilter = (ISelectorFilterDefinition) selector;
					if ( LinkedDataModelQueryExecutor.isTopBottomFilter( selectorFilter.getOperator( ) ) )
					{
						topNOnColumn.add( selectorFilter );
					}
					else
					{
						selectorFilters.add( selectorFilter );
					}
				}
				else if ( selector instanceof FormulaWithAggregationFilterDefinition )
				{
					aggregationFormulaSelectorFilter.add( (FormulaWithAggregationFilterDefinition) selector );
				}
				else
				{
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedQueryFilter );
				}
			}
		}

		// Group-level filters split the same way, but kinds other than the two handled here are
		// passed over without an error.
		for ( IGroupDefinition group : query.getGroupColumns( ) )
		{
			for ( IFilterDefinition aggregationFilter : group.getFilters( ) )
			{
				if ( aggregationFilter.atPriority( priority ) )
				{
					if ( aggregationFilter instanceof IAggregationFilterDefinition )
					{
						if ( LinkedDataModelQueryExecutor.isTopBottomFilter( aggregationFilter.getOperator( ) ) )
						{
							topNAggregationFilters.add( (IAggregationFilterDefinition) aggregationFilter );
						}
						else
						{
							aggregationFilters.add( (IAggregationFilterDefinition) aggregationFilter );
						}
					}
					else if ( aggregationFilter instanceof FormulaWithAggregationFilterDefinition )
					{
						aggregationFormulaSelectorFilter.add( (FormulaWithAggregationFilterDefinition) aggregationFilter );
					}
				}
			}
		}
	}

	/**
	 * Turns a top/bottom aggregation filter into an internal aggregation under a fresh internal
	 * name, wrapping the filter's own aggregation and operands. TOP_N maps to ISTOPN, BOTTOM_N to
	 * ISBOTTOMN, and the percent operators to their percent functions.
	 */
	@Override
	protected IAggregationDefinition createAggregationForTopNFilter( IAggregationFilterDefinition filter )
			throws LinkedDataModelException
	{
		switch ( filter.getOperator( ) )
		{
			case TOP_N :
			{
				return new AggregationDefinition( getInternalAggrName( ),
						0,
						AggregationConstants.AggregationFunction.ISTOPN,
						filter.getAggregationDefinition( ),
						filter.getOperands( ) );
			}
			case BOTTOM_N :
			{
				return new AggregationDefinition( getInternalAggrName( ),
						0,
						AggregationConstants.AggregationFunction.ISBOTTOMN,
						filter.getAggregationDefinition( ),
						filter.getOperands( ) );
			}
			case TOP_PERCENT :
			{
				return new AggregationDefinition( getInternalAggrName( ),
						0,
						AggregationConstants.AggregationFunction.ISTOPNPERCENT,
						filter.getAggregationDefinition( ),
						filter.getOperands( ) );
			}
			case BOTTOM_PERCENT :
			{
				return new AggregationDefinition( getInternalAggrName( ),
						0,
						AggregationConstants.AggregationFunction.ISBOTTOMNPERCENT,
						filter.getAggregationDefinition( ),
						filter.getOperands( ) );
			}
		}
		// Any other operator has no internal aggregation and fails with IncorrectStatus.
		throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
	}

	protected void executeTimeFunctions( GroupedDataSet gds, Collection<IAggregationDefinition> aggrList )
			throws LinkedDataModelException
	{
		// Only scans for a time function; with none, the grouped data set is left unchanged.
		boolean existTimeFunctions = false;
		for ( IAggregationDefinition aggr : aggrList )
		{
			if ( aggr.getTimeFunction( ) != null )
			{
				existTimeFunctions = true;
				break;
			}
		}

		if ( existTimeFunctions == false )
		{
			return;
		}

		AggrValueCursor aggrValueCursor = new AggrValueCursor( );
		// The aggregation values are gathered into a cursor first, and the calculator then works
		// on that cursor, using its own copy of the aggregation list.
		gds.populateAggrValueCursor( aggrValueCursor, false, null );
		TimeFunctionCalculator timeFunctionCalculator = new TimeFunctionCalculator( new ArrayList<IAggregationDefinition>( aggrList ),
				aggrValueCursor );
		timeFunctionCalculator.execute( );
	}

	private void processNormalAggrFilter( ITabularQuery query, List<IAggregationFilterDefinition> aggregationFilters,
			Set<FormulaWithAggregationFilterDefinition> formulaAggrFilters, boolean[] sortDirection,
			IColumnMeta[] sortColumn, ColumnBuffer buffer ) throws LinkedDataModelException
	{
		// Does nothing when both filter collections are empty.
		if ( !( aggregationFilters.isEmpty( ) && formulaAggrFilters.isEmpty( ) ) )
		{
			long start = System.currentTimeMillis( );
			// Groups the current buffer rows again, computing only the aggregations the filters
			// use, as a temporary data set that exists just to decide which rows pass.
			boolean useGroupedSortedDataSet = populateMustIncludedColumnFromAggrFilter( query.getAggregations( ) ).isEmpty( )
					== false;
			GroupedDataSet tempGrouped = useGroupedSortedDataSet ? new GroupedSortedDataSet( query,
					new SortedDataSet( query, buffer, sortColumn, sortDirection ),
					getGroupColumn( query ),
					LinkedDataModelQueryExecutor.getInvolvedAggregations( aggregationFilters,
							new ArrayList<FormulaWithAggregationFilterDefinition>( formulaAggrFilters ) ),
					(LinkedDataModelQueryContext) query.getContext( ) ) : new GroupedDataSet( query,
					new SortedDataSet( query, buffer, sortColumn, sortDirection ),
					getGroupColumn( query ),
					LinkedDataModelQueryExecutor.getInvolvedAggregations( aggregationFilters,
							new ArrayList<FormulaWithAggregationFilterDefinition>( formulaAggrFilters ) ),
					(LinkedDataModelQueryContext) query.getContext( ) );
			AggrValueCursor valueCursor = new AggrValueCursor( );
			// The value cursor is filled before the time functions run and before the formulas are
			// bound; the filter call below reads its values.
			tempGrouped.populateAggrValueCursor( valueCursor, true, null );
			// process time functions in filter
			List<IAggregationDefinition> usedAggrs = LinkedDataModelQueryExecutor.getInvolvedAggregations( aggregationFilters,
					formulaAggrFilters );
			executeTimeFunctions( tempGrouped, usedAggrs );

			// Formula filters read their referred columns and aggregations through getters that
			// must point at tempGrouped before filtering.
			prepareFormulasForFilter( formulaAggrFilters, tempGrouped );
			// The filter result narrows the shared buffer, so later filter steps and sorting see
			// only the rows that pass.
			buffer.applyFilter( tempGrouped.filter( valueCursor,
					aggregationFilters,
					new ArrayList<FormulaWithAggregationFilterDefinition>( formulaAggrFilters ),
					true ) );
			long end = System.currentTimeMillis( );
			( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
					.enqueue( query.getQueryId( ),
							QueryExecutionStatus.ExecutionStatus.ProcessNormalAggregationFilter,
							end - start );
		}
	}

	/**
	 * Collects each distinct formula behind the filters' base columns and binds it to the grouped
	 * data set.
	 */
	private void prepareFormulasForFilter( Set<FormulaWithAggregationFilterDefinition> formulaAggrFilters,
			GroupedDataSet tempGrouped ) throws LinkedDataModelException
	{
		HashSet<IFormula> formulas = new HashSet<IFormula>( );
		for ( FormulaWithAggregationFilterDefinition filter : formulaAggrFilters )
		{
			formulas.add( ( (ColumnMeta) filter.getBaseColumn( ) ).getFormula( ) );
		}
		prepareFormulas( formulas, tempGrouped );
	}

	/**
	 * Only FormulaWithAggregationSortDefinition sorts inside group definitions carry formulas that
	 * need binding before a group sort.
	 */
	private void prepareFormulasForSort( List<IGroupDefinition> groups, GroupedDataSet tempGrouped )
			throws LinkedDataModelException
	{
		HashSet<IFormula> formulas = new HashSet<IFormula>( );

		for ( IGroupDefinition group : groups )
		{
			List<ISortDefinition> sorts = group.getSorts( );
			for ( ISortDefinition sort : sorts )
			{
				if ( sort instanceof FormulaWithAggregationSortDefinition )
				{
					formulas.add( ( (ColumnMeta) ( (FormulaWithAggregationSortDefinition) sort ).getBaseColumn( ) ).getFormula( ) );
				}
			}
		}

		prepareFormulas( formulas, tempGrouped );
	}

	private void prepareFormulas( Set<IFormula> formulas, GroupedDataSet tempGrouped )
			throws LinkedDataModelException
	{
		// Each referred column is matched to a grouped column by the same data set instance,
		// position and decorate type; the last match wins, and no match fails with
		// UnsupportedQueryFilter naming the column.
		IColumn[] columns = tempGrouped.getColumns( );
		for ( IFormula formula : formulas )
		{
			for ( IColumnMeta referred : formula.getReferredColumn( ) )
			{
				IColumn column = null;
				for ( int i = 0; i < columns.length; i++ )
				{
					if ( columns[i].getDataSet( ) == referred.getDataSet( )
							&& columns[i].getPosition( ) == referred.getPosition( )
							&& ( columns[i].getDecorateType( ) ).equals( referred.getDecorateType( ) ) )
					{
						column = columns[i];
					}
				}

				if ( column == null )
				{
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedQueryFilter,
							referred.getName( ) );
				}
				formula.setValueGetter( referred, new SingleColumnValueGetter( column ) );
			}

			// Referred aggregations are read by name from the grouped data set, so the aggregation
			// names must match those used in the grouping.
			for ( IAggregationDefinition aggr : formula.getReferredAggregation( ) )
			{
				formula.setValueGetter( aggr,
						new AggregationValueGetterFromGroupedDataSet( tempGrouped, aggr.getName( ) ) );
			}
		}
	}

	/**
	 * Group columns in the query's group order, as used for grouping and for the first sort keys.
	 */
	private IColumnMeta[] getGroupColumn( ITabularQuery query )
	{
		IColumnMeta[] groupOns = new IColumnMeta[query.getGroupColumns( ).size( )];
		for ( int i = 0; i < groupOns.length; i++ )
		{
			groupOns[i] = query.getGroupColumns( ).get( i ).getColumn( );
		}
		return groupOns;
	}
}
