package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.AliasDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IAcceptable;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IGroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.QueryExecutionStatus.ExecutionStatus;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IBaseLinkedDataModelQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SelectorFilterUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SingleColumnValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;

import it.uniroma3.mat.extendedset.intset.ArraySet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

/**
 * This class provides common functions for QueryExecutor.
 */
public abstract class BaseQueryExecutor {
	static private Logger logger = Logger.getLogger( BaseQueryExecutor.class.getName( ) );

	private int aggrNamePostFix = 0;
	private String aggrNameSurfix = "$INTERNAL_AGGR_FOR_TOP_BOTTOM_N$::";

	/**
	 * Translate value under column to encoded integer value.
	 * 
	 * @param columnMeta
	 * @param value
	 * @return
	 * @throws LinkedDataModelException
	 */
	public static int getEcode( IColumnMeta columnMeta, Object value )
			throws LinkedDataModelException {
		try {
			if ( columnMeta.getDataSet( ) != null ) {
				try {
					return columnMeta.getDataSet( )
							.getColumnDictionary( columnMeta )
							.getIndex( value );
				}
				catch ( LinkedDataModelException e ) {
					// A value the dictionary cannot index is read as an already encoded integer;
					// null then encodes to 0.
					return value == null ? 0 : DataTypeUtil.toInteger( value )
							.intValue( );
				}
			}
			else {
				// Without a data set there is no dictionary, so the value itself is the encoded
				// integer.
				return DataTypeUtil.toInteger( value );
			}
		}
		catch ( BirtException bex ) {
			// Conversion failures are rethrown wrapped as LinkedDataModelException.
			throw LinkedDataModelException.wrap( bex );
		}
	}

	/**
	 * Replace formula columns by the columns they refer to and drop null
	 * entries.
	 * 
	 * @param meta
	 * @return
	 * @throws LinkedDataModelException
	 */
	private static Set<IColumnMeta> organizeColumnMeta( Set<IColumnMeta> meta )
			throws LinkedDataModelException {
		Set<IColumnMeta> result = new HashSet<IColumnMeta>( );

		for ( IColumnMeta temp : meta ) {
			// Null targets, which the collectors add unchecked, are dropped here.
			if ( temp == null )
				continue;

			// Both formula kinds are replaced by their referred columns, one level deep, as
			// getReferredColumn returns them.
			if ( temp.getDecorateType( ) == ColumnDecorator.FORMULA
					|| temp.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA ) {
				result.addAll( ( (ColumnMeta) temp ).getFormula( )
						.getReferredColumn( ) );
			}
			else {
				result.add( temp );
			}
		}
		return result;
	}

	/**
	 * collect columns used in queries.
	 * 
	 * @param subqueries
	 * @return this set will not contain columns from formula.
	 * @throws LinkedDataModelException
	 */
	public static Set<IColumnMeta> getColumnsUsedInQuery(
			Map<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> subqueries )
			throws LinkedDataModelException {
		Set<IColumnMeta> result = new HashSet<IColumnMeta>( );
		for ( Map.Entry<IGroupLocator, Collection<IBaseLinkedDataModelQuery>> entry : subqueries.entrySet( ) ) {
			for ( IBaseLinkedDataModelQuery query : entry.getValue( ) ) {
				// Queries of any other type contribute no columns.
				if ( query instanceof ITabularQuery ) {
					result.addAll( getColumnsUsedInQuery( (ITabularQuery) query ) );
				}
				else if ( query instanceof IMultiDimensionalQuery ) {
					result.addAll( getColumnsUsedInQuery( (IMultiDimensionalQuery) query ) );
				}
			}
		}
		return organizeColumnMeta( result );
	}

	/**
	 * collect columns used in queries.
	 * 
	 * @param query
	 * @return this set will not contain columns from formula.
	 * @throws LinkedDataModelException
	 */
	public static Set<IColumnMeta> getColumnsUsedInQuery(
			IBaseLinkedDataModelQuery query ) throws LinkedDataModelException {
		// Anything not tabular is cast to IMultiDimensionalQuery, so other types throw
		// ClassCastException.
		if ( query instanceof ITabularQuery ) {
			return getColumnsUsedInQuery( (ITabularQuery) query );
		}
		else
			return getColumnsUsedInQuery( (IMultiDimensionalQuery) query );
	}

	/**
	 * collect columns used in a multi-dimensional query.
	 * 
	 * @param query
	 * @return this set will not contain columns from formula.
	 * @throws LinkedDataModelException
	 */
	protected static Set<IColumnMeta> getColumnsUsedInQuery(
			IMultiDimensionalQuery query ) throws LinkedDataModelException {
		Set<IColumnMeta> result = new HashSet<IColumnMeta>( );
		result.addAll( query.getXEdge( ).getGroupColumns( ) );
		result.addAll( query.getYEdge( ).getGroupColumns( ) );
		for ( IAggregationDefinition aggr : query.getAggregations( ) ) {
			result.add( aggr.getTargetColumn( ) );
		}
		for ( ISortDefinition sort : query.getSorts( ) ) {
			result.add( sort.getColumn( ) );
		}
		for ( IFilterDefinition filter : query.getFilters( ) ) {
			if ( filter instanceof ISelectorFilterDefinition ) {
				result.add( ( (ISelectorFilterDefinition) filter ).getTargetColumn( ) );
			}
			else if ( filter instanceof IAggregationFilterDefinition ) {
				result.add( ( (IAggregationFilterDefinition) filter ).getAggregationDefinition( )
						.getTargetColumn( ) );
			}
		}
		result.addAll( BaseQueryExecutor.getColumnsUsedInQuery( query.getSubqueries( ) ) );
		// Also adds the columns behind aggregation targets whose formula is IAcceptable.
		result.addAll( BaseQueryExecutor.populateMustIncludedColumnFromAggrFilter( query.getAggregations( ) ) );
		return BaseQueryExecutor.organizeColumnMeta( result );
	}

	/**
	 * collect columns used in a tabular query.
	 * 
	 * @param query
	 * @return this set will not contain columns from formula.
	 * @throws LinkedDataModelException
	 */
	protected static Set<IColumnMeta> getColumnsUsedInQuery(
			ITabularQuery query ) throws LinkedDataModelException {
		Set<IColumnMeta> result = new HashSet<IColumnMeta>( );
		result.addAll( query.getColumns( ) );
		for ( IAggregationDefinition aggr : query.getAggregations( ) ) {
			result.add( aggr.getTargetColumn( ) );
		}
		for ( ISortDefinition sort : query.getSorts( ) ) {
			result.add( sort.getColumn( ) );
		}
		// Only aggregation-based group filters and sorts contribute columns; group selector
		// filters do not.
		for ( IGroupDefinition group : query.getGroupColumns( ) ) {
			result.add( group.getColumn( ) );
			for ( IFilterDefinition aggrFilter : group.getFilters( ) ) {
				if ( aggrFilter instanceof AggregationFilterDefinition ) {
					result.add( ( (AggregationFilterDefinition) aggrFilter ).getAggregationDefinition( )
							.getTargetColumn( ) );
				}
				else if ( aggrFilter instanceof FormulaWithAggregationFilterDefinition ) {
					result.add( ( (FormulaWithAggregationFilterDefinition) aggrFilter ).getBaseColumn( ) );
				}
			}
			for ( ISortDefinition aggrSort : group.getSorts( ) ) {
				if ( aggrSort instanceof AggregationSortDefinition ) {
					result.add( ( (AggregationSortDefinition) aggrSort ).getAggregationDefinition( )
							.getTargetColumn( ) );
				}
				else if ( aggrSort instanceof FormulaWithAggregationSortDefinition ) {
					result.add( ( (FormulaWithAggregationSortDefinition) aggrSort ).getBaseColumn( ) );
				}
			}
		}
		// At query level only selector filters contribute columns.
		for ( IFilterDefinition filter : query.getFilters( ) ) {
			if ( filter instanceof ISelectorFilterDefinition )
				result.add( ( (ISelectorFilterDefinition) filter ).getTargetColumn( ) );
		}
		result.addAll( BaseQueryExecutor.getColumnsUsedInQuery( query.getSubqueries( ) ) );
		return BaseQueryExecutor.organizeColumnMeta( result );
	}

	/**
	 * generate a new internal aggregation name.
	 * 
	 * @return
	 */
	protected String getInternalAggrName( ) {
		// The counter belongs to this executor instance and only grows: the first two calls give
		// aggrNameSurfix followed by 0, then 1.
		return aggrNameSurfix + aggrNamePostFix++;
	}

	/**
	 * Create internal aggregation filter according to input top N aggregation
	 * filters.
	 * 
	 * @param topNAggregationFilters
	 * @return
	 * @throws LinkedDataModelException
	 */
	protected List<IAggregationFilterDefinition> createInternalTopNFilters(
			List<IAggregationFilterDefinition> topNAggregationFilters )
			throws LinkedDataModelException {
		List<IAggregationFilterDefinition> aggrFilters = new ArrayList<IAggregationFilterDefinition>( );

		if ( topNAggregationFilters.isEmpty( ) )
			return aggrFilters;
		else {
			for ( IAggregationFilterDefinition filter : topNAggregationFilters ) {
				// A running aggregation in any filter fails the whole list before it is returned.
				if ( AggregationConstants.isRunning( filter.getAggregationDefinition( )
						.getFunction( ) ) )
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.DoNotSupportTopNFilterOnRunningAggregation );

				IAggregationDefinition aggr = createAggregationForTopNFilter( filter );
				// The new filter keeps the target column and axis qualifiers but pairs
				// FilterFunction.TRUE with an aggregation built by the subclass.
				AggregationFilterDefinition newFilter = new AggregationFilterDefinition( filter.getTargetColumn( ),
						aggr,
						FilterFunction.TRUE );
				Map<IColumnMeta, Object> qualifiers = filter.getAxisQualifier( );
				for ( Map.Entry<IColumnMeta, Object> entry : qualifiers.entrySet( ) ) {
					newFilter.putAxisQualifier( entry.getKey( ), entry.getValue( ) );
				}
				aggrFilters.add( newFilter );
			}

			return aggrFilters;
		}
	}

	/**
	 * create aggregation definition according to input aggregation filter
	 * definition. This is a helper inner function to support TOP N filter
	 * functionality.
	 * 
	 * @param filter
	 * @return
	 * @throws LinkedDataModelException
	 */
	protected abstract IAggregationDefinition createAggregationForTopNFilter(
			IAggregationFilterDefinition filter )
			throws LinkedDataModelException;

	/**
	 * Pre-process selector filters for the purpose of performance improving.
	 * 
	 * @param query
	 * @param isSub
	 * @throws LinkedDataModelException
	 */
	protected void preProcessFilter( IBaseLinkedDataModelQuery query,
			boolean isSub ) throws LinkedDataModelException {
		long start = System.currentTimeMillis( );

		// Collect the filters of the query and of its groups.

		List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
		filters.addAll( query.getFilters( ) );
		if ( query instanceof ITabularQuery ) {
			for ( IGroupDefinition group : ( (ITabularQuery) query ).getGroupColumns( ) ) {
				filters.addAll( group.getFilters( ) );
			}
		}
		// Maps each data set to the leaf row offsets that passed the filters so far. No entry
		// means the data set is not yet restricted, while an empty array means no row passes.
		// Every stage intersects its result with the entry already here.
		Map<IDataSet, int[]> filtered = new HashMap<IDataSet, int[]>( );
		// Filters fully evaluated by a stage go here. The order of stages matters: each stage
		// drops what it handled from filters. A node filter on a data set already restricted by
		// stage 1 is always pre-processed, but on an unrestricted data set it may be skipped as
		// small. Formulas run last, over only the rows left.
		Set<IFilterDefinition> toBeRemoved = new HashSet<IFilterDefinition>( );

		// do filter on leaf column
		preProcessFilterStage1( filters, filtered, toBeRemoved, query );
		// do filter on node column
		preProcessFilterStage2( filters, filtered, toBeRemoved, query );
		// do remaining filters on normal column
		preProcessFilterStage3( filters, filtered, toBeRemoved, query );
		// do filter on formula
		preProcessFilterStage4( filters, filtered, toBeRemoved, query );

		// Only query-level filters are removed here; group filters are removed below. Because of
		// this, the columns gathered next exclude columns used only by removed query-level
		// filters.
		query.getFilters( ).removeAll( toBeRemoved );

		// organizeColumnMeta returns a new set, so adding link columns below does not touch the
		// query.
		Set<IColumnMeta> columns = BaseQueryExecutor.getColumnsUsedInQuery( query );

		for ( Map.Entry<IDataSet, int[]> filterResult : filtered.entrySet( ) ) {
			if ( filterResult.getValue( ) == null )
				continue;

			logger.info( "Preprocess Filter on [" + filterResult.getValue( ).length + "] rows" ); //$NON-NLS-1$//$NON-NLS-2$

			// If sub query, do not apply filter on AliasDataSet here.
			if ( filterResult.getKey( ) instanceof AliasDataSet
					&& filterResult.getValue( ).length >= 10000 && !isSub ) {
				for ( ILink link : query.getLinks( ) ) {
					columns.add( link.getLeft( ) );
					columns.add( link.getRight( ) );
				}
				( (AliasDataSet) filterResult.getKey( ) ).applyFilter( filterResult.getValue( ),
						columns );
			}
			else {
				IDataSetDataDictionary dict = filterResult.getKey( )
						.getDictionary( );
				// The offsets in the IN_INDEX filter are leaf offsets, so an AliasDataSet is
				// forced to include its leaf level first.
				if ( filterResult.getKey( ) instanceof AliasDataSet )
					( (AliasDataSet) filterResult.getKey( ) ).forceInclLeafLevel( );
				// The column carries the data set and the leaf starting position. When this filter
				// is pre-processed again, doInIndex reads only its data set and the offsets in the
				// first operand.
				ISelectorFilterDefinition selectorFilter = new SelectorFilterDefinition( new ColumnMeta( filterResult.getKey( ),
						dict.getColumnName( 0 ),
						dict.getColumnType( 0 ),
						filterResult.getKey( ).leafColumnStartingPosition( ) ),
						FilterFunction.IN_INDEX,
						new Object[]{
							filterResult.getValue( )
						} );
				query.getFilters( ).add( selectorFilter );
			}
		}

		if ( query instanceof ITabularQuery ) {
			for ( IGroupDefinition group : ( (ITabularQuery) query ).getGroupColumns( ) ) {
				group.getFilters( ).removeAll( toBeRemoved );
			}
		}

		long end = System.currentTimeMillis( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.enqueue( query.getQueryId( ),
						ExecutionStatus.PreProcessFilter,
						end - start );
		logger.info( "[" + query.getQueryId( ) + "] Pre-process filter uses: " //$NON-NLS-1$ //$NON-NLS-2$
				+ ( end - start )
				+ " [" + toBeRemoved.size( ) + "] filter affected." ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * do filter on formula column for dataset
	 * 
	 * @param filters
	 * @param filtered
	 * @param toBeRemoved
	 * @param query
	 * @throws LinkedDataModelException
	 */
	private void preProcessFilterStage4( List<IFilterDefinition> filters,
			Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved, IBaseLinkedDataModelQuery query )
			throws LinkedDataModelException {
		long start = System.currentTimeMillis( );
		Map<IDataSet, Set<ISelectorFilterDefinition>> dataSet2FormulaFilter = new HashMap<IDataSet, Set<ISelectorFilterDefinition>>( );
		// Collect all filter that can be done on a same formula.
		for ( IFilterDefinition filter : filters ) {
			if ( filter instanceof ISelectorFilterDefinition
					&& filter.atPriority( IPrioritizable.Priority.FIRST ) ) {
				ISelectorFilterDefinition selector = (ISelectorFilterDefinition) filter;

				// Only FORMULA columns qualify here, not PERSIST_FORMULA. Formulas referring to
				// aggregations, or to columns of more than one data set, stay in the query.
				if ( selector.getTargetColumn( ) == null
						|| selector.getTargetColumn( ).getDecorateType( ) != IColumnMeta.ColumnDecorator.FORMULA
						|| selector.getOperator( ) == FilterFunction.TOP_N
						|| selector.getOperator( ) == FilterFunction.TOP_PERCENT
						|| selector.getOperator( ) == FilterFunction.BOTTOM_N
						|| selector.getOperator( ) == FilterFunction.BOTTOM_PERCENT )
					continue;

				ColumnMeta column = (ColumnMeta) selector.getTargetColumn( );
				IFormula formula = column.getFormula( );
				if ( !formula.getReferredAggregation( ).isEmpty( ) ) {
					continue;
				}

				// Null also when the formula refers to no column, which keeps FormulaColumn's
				// referred list non-empty.
				IDataSet ds = getDataSetOfColumns( formula.getReferredColumn( ) );
				if ( ds == null ) {
					continue;
				}

				if ( !dataSet2FormulaFilter.containsKey( ds ) ) {
					dataSet2FormulaFilter.put( ds,
							new HashSet<ISelectorFilterDefinition>( ) );
				}
				dataSet2FormulaFilter.get( ds ).add( selector );
				toBeRemoved.add( selector );
			}
		}

		// Make it easy to be evaluated in next stage.
		filters.removeAll( toBeRemoved );

		for ( Map.Entry<IDataSet, Set<ISelectorFilterDefinition>> entry : dataSet2FormulaFilter.entrySet( ) ) {
			IDataSet ds = entry.getKey( );
			Map<IFormula, Set<ISelectorFilterDefinition>> formula2Filter = new HashMap<IFormula, Set<ISelectorFilterDefinition>>( );

			// Collect all filters on each formula
			for ( ISelectorFilterDefinition temp : entry.getValue( ) ) {
				IFormula formula = ( (ColumnMeta) temp.getTargetColumn( ) ).getFormula( );
				if ( !formula2Filter.containsKey( formula ) ) {
					formula2Filter.put( formula,
							new HashSet<ISelectorFilterDefinition>( ) );
				}
				formula2Filter.get( formula ).add( temp );
			}

			long start1 = System.currentTimeMillis( );

			for ( Map.Entry<IFormula, Set<ISelectorFilterDefinition>> formulaFilter : formula2Filter.entrySet( ) ) {
				if ( formulaFilter.getValue( ).isEmpty( ) )
					continue;

				// Apply filter on each formula
				int[] filteredInSameDataSet = filtered.get( ds );
				IntSet previousFiltered = null;
				if ( filteredInSameDataSet != null ) {
					previousFiltered = new ArraySet( );
					for ( int i = 0; i < filteredInSameDataSet.length; i++ ) {
						previousFiltered.add( filteredInSameDataSet[i] );
					}
				}
				IColumn column = new FormulaColumn( ds,
						formulaFilter.getKey( ),
						previousFiltered );
				IntSet tempIntSet = SelectorFilterUtil.applyFilterDirectOnColumnData( column,
						formulaFilter.getValue( ) );
				// When the deepest referred column is a node, matches are node offsets. They are
				// projected to leaves and intersected with the previous result, because a node
				// expands to all its leaves, including ones already filtered out.
				if ( column.getPosition( ) < ds.leafColumnStartingPosition( ) ) {
					tempIntSet = projectToLeaf( ds,
							column.getPosition( ),
							tempIntSet );
					if ( previousFiltered != null )
						tempIntSet = tempIntSet.intersection( previousFiltered );
				}
				int[] result = tempIntSet.toArray( );
				// Null from toArray is stored as an empty result, meaning no row passes.
				if ( result == null )
					result = new int[0];

				// Put result to hash map.
				filtered.put( ds, result );
			}

			long end1 = System.currentTimeMillis( );
			( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
					.enqueue( query.getQueryId( ),
							ExecutionStatus.CalculateFilterOnFormula,
							end1 - start1 );
		}

		long end = System.currentTimeMillis( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.enqueue( query.getQueryId( ),
						ExecutionStatus.PreProcessFilterStage4,
						end - start );
	}

	/**
	 * do remaining filters on normal column
	 * 
	 * @param filters
	 * @param filtered
	 * @param toBeRemoved
	 * @param query
	 * @throws LinkedDataModelException
	 */
	private void preProcessFilterStage3( List<IFilterDefinition> filters,
			Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved, IBaseLinkedDataModelQuery query )
			throws LinkedDataModelException {
		long start = System.currentTimeMillis( );
		Map<IColumnMeta, Set<ISelectorFilterDefinition>> column2Filter = new HashMap<IColumnMeta, Set<ISelectorFilterDefinition>>( );
		for ( IFilterDefinition filter : filters ) {
			if ( filter instanceof ISelectorFilterDefinition
					&& filter.atPriority( IPrioritizable.Priority.FIRST ) ) {
				ISelectorFilterDefinition selector = (ISelectorFilterDefinition) filter;

				if ( selector.getTargetColumn( ) != null
						&& selector.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA ) {
					continue;
				}

				// Same small-node rule as stage 2, so those node filters are not done here either
				// and remain in the query.
				if ( this.isNode( selector ) ) {
					if ( !filtered.containsKey( selector.getTargetColumn( )
							.getDataSet( ) ) ) {
						boolean nodeIsSmall = nodeHasSmallNumberOfValues( selector );

						if ( nodeIsSmall ) {
							continue;
						}
					}
				}

				// Top and bottom N and percent filters are left in the query by this stage.
				if ( selector.getOperator( ) == FilterFunction.TOP_N
						|| selector.getOperator( ) == FilterFunction.TOP_PERCENT
						|| selector.getOperator( ) == FilterFunction.BOTTOM_N
						|| selector.getOperator( ) == FilterFunction.BOTTOM_PERCENT )
					continue;
				// Filters are grouped per column so all filters on one column are applied in a
				// single pass.
				if ( !column2Filter.containsKey( selector.getTargetColumn( ) ) ) {
					column2Filter.put( selector.getTargetColumn( ),
							new HashSet<ISelectorFilterDefinition>( ) );
				}
				column2Filter.get( selector.getTargetColumn( ) )
						.add( (ISelectorFilterDefinition) filter );
				toBeRemoved.add( filter );
			}
		}
		filters.removeAll( toBeRemoved );

		for ( Map.Entry<IColumnMeta, Set<ISelectorFilterDefinition>> entry : column2Filter.entrySet( ) ) {
			doOtherSelectorFilterOnColumn( filtered, entry.getKey( ),
					entry.getValue( ) );
		}

		long end = System.currentTimeMillis( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.enqueue( query.getQueryId( ),
						ExecutionStatus.PreProcessFilterStage3,
						end - start );
	}

	/**
	 * do filter on node column
	 * 
	 * @param filters
	 * @param filtered
	 * @param toBeRemoved
	 * @param query
	 * @throws LinkedDataModelException
	 */
	private void preProcessFilterStage2( List<IFilterDefinition> filters,
			Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved, IBaseLinkedDataModelQuery query )
			throws LinkedDataModelException {
		long start = System.currentTimeMillis( );

		for ( IFilterDefinition filter : filters ) {
			if ( filter instanceof ISelectorFilterDefinition
					&& filter.atPriority( IPrioritizable.Priority.FIRST ) ) {
				ISelectorFilterDefinition selector = (ISelectorFilterDefinition) filter;

				if ( selector.getTargetColumn( ) != null
						&& selector.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA ) {
					continue;
				}

				// Only node columns. When the data set has no result yet and each node value
				// covers over 1000 leaves on average, the filter stays in the query. Projecting
				// such a node would yield over 1000 leaf offsets per matching value.
				if ( this.isNode( selector ) ) {
					if ( !filtered.containsKey( selector.getTargetColumn( )
							.getDataSet( ) ) ) {
						boolean nodeIsSmall = nodeHasSmallNumberOfValues( selector );

						if ( nodeIsSmall ) {
							continue;
						}
					}
				}
				else
					continue;

				IntSet filterOnIndex = SelectorFilterUtil.tryToApplyFilterOnIndex( selector.getTargetColumn( ),
						selector );
				if ( filterOnIndex != null ) {
					toBeRemoved.add( selector );

					// Put result to hash map.
					filterOnIndex = projectToLeaf( selector.getTargetColumn( )
							.getDataSet( ),
							selector.getTargetColumn( ).getPosition( ),
							filterOnIndex );
					int[] alreadyFiltered = filtered.get( selector.getTargetColumn( )
							.getDataSet( ) );
					if ( alreadyFiltered != null ) {
						filterOnIndex = filterOnIndex.intersection( toArraySet( alreadyFiltered ) );
					}
					int[] array = filterOnIndex.toArray( );
					if ( array == null )
						array = new int[0];

					filtered.put( selector.getTargetColumn( ).getDataSet( ),
							array );
				}
				else {
					// Operators without a case stay in the list for stage 3.
					switch ( selector.getOperator( ) ) {
						case EQ :
							doEQOnNode( filtered, toBeRemoved, selector );
							break;
						case NE :
							doNEOnNode( filtered, toBeRemoved, selector );
							break;
						case GT :
							doGTOnNode( filtered, toBeRemoved, selector );
							break;
						case GE :
							doGEOnNode( filtered, toBeRemoved, selector );
							break;
						case LT :
							doLTOnNode( filtered, toBeRemoved, selector );
							break;
						case LE :
							doLEOnNode( filtered, toBeRemoved, selector );
							break;
						case BETWEEN :
							doBETWEENOnNode( filtered, toBeRemoved, selector );
							break;
						case NOT_BETWEEN :
							doNOTBETWEENOnNode( filtered, toBeRemoved, selector );
							break;
						case IN :
							doINOnNode( filtered, toBeRemoved, selector );
							break;
						case NOT_IN :
							doNOTINOnNode( filtered, toBeRemoved, selector );
							break;
					}
				}
			}
		}

		filters.removeAll( toBeRemoved );

		long end = System.currentTimeMillis( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.enqueue( query.getQueryId( ),
						ExecutionStatus.PreProcessFilterStage2,
						end - start );
	}

	/**
	 * Check if the number of unique value on node is smaller.
	 * 
	 * @param selector
	 * @return
	 * @throws LinkedDataModelException
	 */
	private boolean nodeHasSmallNumberOfValues(
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		// Integer division. 2,000,000 leaf rows over 500 node rows gives 4000, over 1000, so the
		// node counts as small. 1,000,500 over 1000 gives 1000, which does not.
		boolean nodeIsSmall = ( selector.getTargetColumn( )
				.getDataSet( )
				.getLeafSize( ) / selector.getTargetColumn( )
				.getDataSet( )
				.getColumnData( selector.getTargetColumn( ).getPosition( ) ).length ) > 1000;
		return nodeIsSmall;
	}

	/**
	 * Check if the filtered column is node.
	 * 
	 * @param selector
	 * @return
	 * @throws LinkedDataModelException
	 */
	private boolean isNode( ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		// A column positioned before the leaf starting position belongs to an upper level. A null
		// column or data set counts as not a node.
		return selector.getTargetColumn( ) != null
				&& selector.getTargetColumn( ).getDataSet( ) != null
				&& selector.getTargetColumn( ).getPosition( ) < selector.getTargetColumn( )
						.getDataSet( )
						.leafColumnStartingPosition( );
	}

	/**
	 * first step of pre-process filter. Filter done on data set will be
	 * removed.
	 * 
	 * @param filters
	 * @param filtered
	 * @param toBeRemoved
	 * @param query
	 * @throws LinkedDataModelException
	 */
	private void preProcessFilterStage1( List<IFilterDefinition> filters,
			Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved, IBaseLinkedDataModelQuery query )
			throws LinkedDataModelException {
		long start = System.currentTimeMillis( );

		for ( IFilterDefinition filter : filters ) {
			// Constant formula operands of every filter, selector or not, are replaced by their
			// values before any stage compares them. A formula operand referring to a column or
			// aggregation throws here.
			prepareFilter( filter );

			if ( filter instanceof ISelectorFilterDefinition
					&& filter.atPriority( IPrioritizable.Priority.FIRST ) ) {
				ISelectorFilterDefinition selector = (ISelectorFilterDefinition) filter;

				// IN_INDEX is handled for any column, node or not, because its operand already
				// holds offsets for the whole data set.
				if ( filter.getOperator( ) == FilterFunction.IN_INDEX ) {
					doInIndex( filtered, toBeRemoved, selector );
					continue;
				}

				// Node columns are left to stage 2 and formula columns to stage 4.
				if ( this.isNode( selector )
						|| ( selector.getTargetColumn( ) != null && selector.getTargetColumn( )
								.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA ) ) {
					continue;
				}

				// A non-null index result settles the filter. Otherwise the operator is evaluated
				// on column data, and operators without a case stay in the list for stage 3.
				IntSet filterOnIndex = SelectorFilterUtil.tryToApplyFilterOnIndex( selector.getTargetColumn( ),
						selector );
				if ( filterOnIndex != null ) {
					toBeRemoved.add( selector );
					// Put result to hash map.
					int[] alreadyFiltered = filtered.get( selector.getTargetColumn( )
							.getDataSet( ) );
					if ( alreadyFiltered != null ) {
						filterOnIndex = filterOnIndex.intersection( toArraySet( alreadyFiltered ) );
					}
					int[] array = filterOnIndex.toArray( );
					// A null array from toArray is stored as empty, so the entry reads as no rows
					// passing rather than as no restriction.
					if ( array == null )
						array = new int[0];
					filtered.put( selector.getTargetColumn( ).getDataSet( ),
							array );
				}
				else {
					switch ( selector.getOperator( ) ) {
						case EQ :
							doEQOnLeaf( filtered, toBeRemoved, selector );
							break;
						case NE :
							doNEOnLeaf( filtered, toBeRemoved, selector );
							break;
						case GT :
							doGTOnLeaf( filtered, toBeRemoved, selector );
							break;
						case GE :
							doGEOnLeaf( filtered, toBeRemoved, selector );
							break;
						case LT :
							doLTOnLeaf( filtered, toBeRemoved, selector );
							break;
						case LE :
							doLEOnLeaf( filtered, toBeRemoved, selector );
							break;
						case BETWEEN :
							doBETWEENOnLeaf( filtered, toBeRemoved, selector );
							break;
						case NOT_BETWEEN :
							doNOTBETWEENOnLeaf( filtered, toBeRemoved, selector );
							break;
						case IN :
							doINOnLeaf( filtered, toBeRemoved, selector );
							break;
						case NOT_IN :
							doNOTINOnLeaf( filtered, toBeRemoved, selector );
							break;
					}
				}
			}
		}

		filters.removeAll( toBeRemoved );

		long end = System.currentTimeMillis( );
		( (LinkedDataModelQueryContext) query.getContext( ) ).getStatus( )
				.enqueue( query.getQueryId( ),
						ExecutionStatus.PreProcessFilterStage1,
						end - start );
	}

	/**
	 * get the data set of all the input column.
	 * 
	 * @param cms
	 * @return
	 * @throws LinkedDataModelException
	 */
	private IDataSet getDataSetOfColumns( List<IColumnMeta> cms )
			throws LinkedDataModelException {
		// Returns null for an empty list or when the columns span different data sets.
		IDataSet targetDataSet = null;
		for ( IColumnMeta meta : cms ) {
			if ( targetDataSet == null ) {
				targetDataSet = meta.getDataSet( );
			}
			else {
				if ( !targetDataSet.equals( meta.getDataSet( ) ) ) {
					return null;
				}
			}
		}
		return targetDataSet;
	}

	/**
	 * execute NOT BETWEEN filter on leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doNOTBETWEENOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		// The current leaf result is passed in so only rows that already passed are considered;
		// null means all rows. The other leaf operators below follow the same rule.
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doNOTBETWEEN( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * execute BETWEEN filter on leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doBETWEENOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doBETWEEN( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * execute IN_INDEX filter on dataset.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doInIndex( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		// Marked done even when returning early below.
		toBeRemoved.add( selector );
		int[] filteredOffset = filtered.get( selector.getTargetColumn( )
				.getDataSet( ) );
		// An empty prior result cannot grow by intersection, so it is kept as is.
		if ( filteredOffset != null && filteredOffset.length == 0 )
			return;
		IntSet inIndex = null;
		Object results = selector.getOperands( )[0];
		if ( results instanceof int[] ) {
			inIndex = toArraySet( (int[]) results );
		}
		else if ( results instanceof IntSet ) {
			inIndex = (IntSet) results;
		}
		// An operand that is neither int[] nor IntSet selects no rows.
		if ( inIndex == null )
			inIndex = new ArraySet( );
		if ( filteredOffset != null ) {
			IntSet filteredInSet = toArraySet( filteredOffset );
			inIndex = filteredInSet.intersection( inIndex );
		}
		int[] result = inIndex.toArray( );
		if ( result == null )
			result = new int[0];
		filtered.put( selector.getTargetColumn( ).getDataSet( ), result );
	}

	/**
	 * Convert an int array to an int set; null stays null.
	 * 
	 * @param values
	 * @return
	 */
	private IntSet toArraySet( int[] values ) {
		if ( values == null )
			return null;
		ArraySet aset = new ArraySet( );
		for ( int i = 0; i < values.length; i++ ) {
			aset.add( values[i] );
		}
		return aset;
	}

	/**
	 * execute LE filter on leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doLEOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doLE( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * execute IN filter on leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doINOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doIN( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * execute NOT IN filter on leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doNOTINOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doNotIN( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * execute LT filter on leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doLTOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doLT( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * execute GE filter on Leaf column.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doGEOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doGE( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * Do GT filter on leaf.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doGTOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doGT( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * Do NE on leaf.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doNEOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doNE( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * Do EQ on leaf.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doEQOnLeaf( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		filtered.put( selector.getTargetColumn( ).getDataSet( ),
				SelectorFilterUtil.doEQ( selector,
						filtered.get( selector.getTargetColumn( )
								.getDataSet( ) ) ) );
		toBeRemoved.add( selector );
	}

	/**
	 * Do EQ on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doEQOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		// Evaluated over all node rows, since null means no restriction. Merging with the leaf
		// result happens in adjustFilteredOffset.
		int[] result = SelectorFilterUtil.doEQ( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * execute other kind of selector filter
	 * 
	 * @param filtered
	 * @param columnMeta
	 * @param filters
	 * @throws LinkedDataModelException
	 */
	private void doOtherSelectorFilterOnColumn( Map<IDataSet, int[]> filtered,
			IColumnMeta columnMeta, Collection<ISelectorFilterDefinition> filters )
			throws LinkedDataModelException {
		if ( filters == null || filters.isEmpty( ) ) {
			return;
		}

		// Apply filters on the column. After applied all filter on this
		// column, merge the result with current row index.
		int[] filteredInSameDataSet = filtered.get( columnMeta.getDataSet( ) );
		// Prior leaf offsets are lifted to the column's level, so the column iterates only rows
		// above surviving leaves.
		IntSet previousFiltered = project2Node( filteredInSameDataSet,
				columnMeta.getDataSet( ),
				columnMeta.getPosition( ) );
		IRandomAccessColumn column = ColumnFactory.createRandomAccessColumn( columnMeta,
				previousFiltered );
		IntSet tempIntSet = SelectorFilterUtil.applyFilterDirectOnColumnData( column,
				filters );
		if ( column.getPosition( ) < columnMeta.getDataSet( )
				.leafColumnStartingPosition( ) ) { // node column
			tempIntSet = projectToLeaf( columnMeta.getDataSet( ),
					column.getPosition( ),
					tempIntSet );
		}

		// Example: leaves 0..9 lie under node 0 and only leaf 3 survived earlier. If node 0
		// passes, projection yields 0..9 and the intersection leaves 3.
		if ( filteredInSameDataSet != null ) {
			tempIntSet = tempIntSet.intersection( toArraySet( filteredInSameDataSet ) );
		}

		int[] result = tempIntSet.toArray( );
		if ( result == null )
			result = new int[0];

		// Put result to hash map.
		filtered.put( columnMeta.getDataSet( ), result );
		return;
	}

	/**
	 * Project leaf row offsets to the row offsets of the target column; null
	 * stays null.
	 * 
	 * @param source
	 * @param dataSet
	 * @param target
	 * @return
	 * @throws LinkedDataModelException
	 */
	private IntSet project2Node( int[] source, IDataSet dataSet, int target )
			throws LinkedDataModelException {
		if ( source == null )
			return null;
		ArraySet result = new ArraySet( );

		int[] temp = AliasDataSet.projectToUpperColumnOffset( source,
				target,
				dataSet );
		for ( int i = 0; i < temp.length; i++ ) {
			result.add( temp[i] );
		}

		return result;
	}

	/**
	 * Do NE on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doNEOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doNE( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do LE on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doLEOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doLE( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do LT on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doLTOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doLT( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do BETWEEN on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doBETWEENOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doBETWEEN( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do NOT BETWEEN on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @throws LinkedDataModelException
	 */
	private void doNOTBETWEENOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doNOTBETWEEN( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do GT on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doGTOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doGT( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do GE on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doGEOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doGE( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do IN on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doINOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doIN( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Do NOT IN on node.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 */
	private void doNOTINOnNode( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector )
			throws LinkedDataModelException {
		int[] result = SelectorFilterUtil.doNotIN( selector, null );
		adjustFilteredOffset( filtered, toBeRemoved, selector, result );
	}

	/**
	 * Project the node result to leaf offsets, merge it with the offsets
	 * already filtered on the same data set and mark the filter as done.
	 * 
	 * @param filtered
	 * @param toBeRemoved
	 * @param selector
	 * @param result
	 * @throws LinkedDataModelException
	 */
	private void adjustFilteredOffset( Map<IDataSet, int[]> filtered,
			Set<IFilterDefinition> toBeRemoved,
			ISelectorFilterDefinition selector, int[] result )
			throws LinkedDataModelException {
		// With a prior result, the four-argument projectToLeaf keeps only prior leaves under
		// matching nodes, which needs result ascending. Without one, every leaf under each
		// matching node is taken.
		if ( filtered.containsKey( selector.getTargetColumn( ).getDataSet( ) ) ) {
			filtered.put( selector.getTargetColumn( ).getDataSet( ),
					projectToLeaf( selector.getTargetColumn( ).getDataSet( ),
							selector.getTargetColumn( ).getPosition( ),
							result,
							filtered.get( selector.getTargetColumn( )
									.getDataSet( ) ) ) );
			toBeRemoved.add( selector );
		}
		else {
			filtered.put( selector.getTargetColumn( ).getDataSet( ),
					projectToLeaf( selector.getTargetColumn( ).getDataSet( ),
							selector.getTargetColumn( ).getPosition( ),
							result ) );
			toBeRemoved.add( selector );
		}
	}

	/**
	 * Project node row offsets to all the leaf row offsets under them.
	 * 
	 * @param dataSet
	 * @param startingPosition
	 * @param offsets
	 * @return
	 * @throws LinkedDataModelException
	 */
	private int[] projectToLeaf( IDataSet dataSet, int startingPosition,
			int[] offsets ) throws LinkedDataModelException {
		ArrayFeeder feeder = new ArrayFeeder( );
		for ( int i = 0; i < offsets.length; i++ ) {
			// Start and end are inclusive: a node whose leaves are 10..14 adds 10, 11, 12, 13 and
			// 14, in the order of offsets.
			int start = dataSet.getChildNodeStartingOffset( dataSet.leafColumnStartingPosition( ),
					startingPosition,
					offsets[i] );
			int end = dataSet.getChildNodeEndingOffset( dataSet.leafColumnStartingPosition( ),
					startingPosition,
					offsets[i] );
			for ( int j = start; j <= end; j++ ) {
				feeder.add( j );
			}
		}
		return feeder.get( );
	}

	/**
	 * Project node row offsets to all the leaf row offsets under them.
	 * 
	 * @param dataSet
	 * @param startingPosition
	 * @param offsets
	 * @return
	 * @throws LinkedDataModelException
	 */
	private IntSet projectToLeaf( IDataSet dataSet, int startingPosition,
			IntSet offsets ) throws LinkedDataModelException {
		// ArraySet collapses duplicates, so a leaf reached twice is added once.
		ArraySet feeder = new ArraySet( );
		for ( IntSet.IntIterator it = offsets.iterator( ); it.hasNext( ); ) {
			int next = it.next( );
			int end = dataSet.getChildNodeEndingOffset( dataSet.leafColumnStartingPosition( ),
					startingPosition,
					next );
			int start = dataSet.getChildNodeStartingOffset( dataSet.leafColumnStartingPosition( ),
					startingPosition,
					next );
			for ( int j = start; j <= end; j++ ) {
				feeder.add( j );
			}
		}
		return feeder;
	}

	/**
	 * project the input node row offset to leaf row array. Input node row
	 * offset array must be sorted.
	 * 
	 * @param dataSet
	 * @param startingPosition
	 * @param offsets
	 * @param alreadyFilteredLeaf
	 * @return
	 * @throws LinkedDataModelException
	 */
	private int[] projectToLeaf( final IDataSet dataSet,
			final int startingPosition, int[] offsets, int[] alreadyFilteredLeaf )
			throws LinkedDataModelException {
		ArrayFeeder feeder = new ArrayFeeder( );
		// Start of the next search. Node ranges come in ascending order, so leaves before this
		// index can never match a later node.
		int lastLeafIndex = 0;
		// Loop over the shorter array and binary search the longer one, so the cost is the shorter
		// length times a log of the longer. Both arrays must be ascending and node ranges must not
		// overlap, since each search starts where the previous one stopped.
		if ( offsets.length < alreadyFilteredLeaf.length ) {
			// Fewer nodes than leaves: binary search each node.
			for ( int i = 0; i < offsets.length; i++ ) {
				// Search node in previous filtered array. If the target is not
				// in previous filtered result set, try to locate the next
				// possible greater leaf offset.
				lastLeafIndex = Arrays.binarySearch( alreadyFilteredLeaf,
						lastLeafIndex,
						alreadyFilteredLeaf.length,
						dataSet.getChildNodeStartingOffset( dataSet.leafColumnStartingPosition( ),
								startingPosition,
								offsets[i] ) );
				if ( lastLeafIndex < 0 ) {
					// Example: alreadyFilteredLeaf {3, 7, 12, 20} and a node covering leaves
					// 5..13. Searching 5 returns -2, giving insertion point 1. The loop below then
					// adds 7 and 12 and stops at 20.
					lastLeafIndex = -( lastLeafIndex + 1 );
				}

				// If contained values in node range, add those to result set.
				int last = dataSet.getChildNodeEndingOffset( dataSet.leafColumnStartingPosition( ),
						startingPosition,
						offsets[i] );
				// Consumed leaves stay consumed, because lastLeafIndex is not reset for the next
				// node.
				while ( lastLeafIndex < alreadyFilteredLeaf.length
						&& alreadyFilteredLeaf[lastLeafIndex] <= last ) {
					feeder.add( alreadyFilteredLeaf[lastLeafIndex++] );
				}
			}
		}
		else {
			// Otherwise binary search each leaf in the node offsets.
			final Comparator<Integer> comparator = new Comparator<Integer>( )
			{

				// o1 is a node offset from the array and o2 is the leaf offset searched for. The
				// result is negative when the leaf lies after the node's range, zero when inside
				// it, and positive when before it.
				public int compare( Integer o1, Integer o2 ) {
					try {
						if ( o2 > dataSet.getChildNodeEndingOffset( dataSet.leafColumnStartingPosition( ),
								startingPosition,
								o1 ) ) {
							return -1;
						}
						else if ( o2 >= dataSet.getChildNodeStartingOffset( dataSet.leafColumnStartingPosition( ),
								startingPosition,
								o1 ) ) {
							return 0;
						}
						return 1;
					}
					catch ( Exception e ) {
						// Comparator cannot throw checked exceptions, so data set failures are
						// rethrown unchecked.
						throw new RuntimeException( e );
					}
				}

			};
			int lastNodeIndex = 0;
			for ( int i = 0; i < alreadyFilteredLeaf.length; i++ ) {
				lastNodeIndex = Sorter.binarySearch( offsets,
						lastNodeIndex,
						offsets.length,
						alreadyFilteredLeaf[i],
						comparator );
				// Not found means the leaf lies under no surviving node and is dropped. Because
				// leaves are ascending, the insertion point is a valid start for the next search.
				if ( lastNodeIndex < 0 ) {
					lastNodeIndex = -( lastNodeIndex + 1 );
				}
				else {
					// lastNodeIndex stays on the matching node, since the next leaf may fall under
					// the same node.
					feeder.add( alreadyFilteredLeaf[i] );
				}
			}
		}
		return feeder.get( );
	}

	/**
	 * Evaluate formula.
	 * 
	 * @param filter
	 * @throws LinkedDataModelException
	 */
	private void prepareFilter( IFilterDefinition filter )
			throws LinkedDataModelException {
		Object[] objs = filter.getOperands( );
		// Results go into a new array that is set back with setOperands; operands that are not
		// ColumnMeta or Set pass through unchanged.
		Object[] newObjs = new Object[objs.length];
		for ( int i = 0; i < objs.length; i++ ) {
			Object o = objs[i];
			if ( o instanceof ColumnMeta ) {
				o = evaluateFormula( (ColumnMeta) o );
			}
			else if ( o instanceof Set<?> ) {
				// Evaluated values go into a new HashSet, so formulas that evaluate to the same
				// value collapse into one element.
				Set newSet = new HashSet( );
				for ( Object obj : (Set<?>) o ) {
					if ( obj instanceof ColumnMeta ) {
						newSet.add( evaluateFormula( (ColumnMeta) obj ) );
					}
					else {
						newSet.add( obj );
					}
				}
				o = newSet;
			}

			newObjs[i] = o;
		}

		filter.setOperands( newObjs );
	}

	/**
	 * Evaluate a formula operand that refers to no column or aggregation.
	 * 
	 * @param meta
	 * @return
	 */
	private Object evaluateFormula( ColumnMeta meta )
			throws LinkedDataModelException {
		IFormula formula = meta.getFormula( );
		// Only constant formulas can be operands; any referred column or aggregation throws.
		if ( formula.getReferredAggregation( ).size( )
				+ formula.getReferredColumn( ).size( ) > 0 )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.FilterOperandReferToColumnOrAggregation );

		return formula.evaluate( );
	}

	/**
	 * Collect the columns referred by acceptable formulas that aggregations
	 * target.
	 * 
	 * @param aggrs
	 * @return
	 * @throws LinkedDataModelException
	 */
	protected static Set<IColumnMeta> populateMustIncludedColumnFromAggrFilter(
			List<IAggregationDefinition> aggrs )
			throws LinkedDataModelException {
		Set<IColumnMeta> mustIncludedColumn = new HashSet<IColumnMeta>( );

		for ( IAggregationDefinition aggr : aggrs ) {
			// Only FORMULA targets with an IAcceptable formula are expanded; PERSIST_FORMULA
			// targets are not.
			if ( aggr.getTargetColumn( ) != null
					&& aggr.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA
					&& ( (ColumnMeta) aggr.getTargetColumn( ) ).getFormula( ) instanceof IAcceptable ) {
				mustIncludedColumn.addAll( ( (ColumnMeta) aggr.getTargetColumn( ) ).getFormula( )
						.getReferredColumn( ) );
			}
		}

		return mustIncludedColumn;
	}

	/**
	 * This class wraps a formula column so that it could act as a column.
	 */
	private class FormulaColumn implements IColumn {

		private IDataSet ds;
		private IFormula formula;
		private IColumn baseIterationColumn;

		/**
		 * Iterate on the referred column with the greatest position and read
		 * the other referred columns from its upper levels.
		 * 
		 * @param ds
		 * @param formula
		 * @param filtered
		 * @throws LinkedDataModelException
		 */
		public FormulaColumn( IDataSet ds, IFormula formula, IntSet filtered )
				throws LinkedDataModelException {
			this.ds = ds;
			this.formula = formula;
			// Duplicates are removed, then columns are sorted by position descending. The deepest
			// referred column drives iteration and the others are read from its upper levels.
			List<IColumnMeta> referred = new ArrayList<IColumnMeta>( new HashSet<IColumnMeta>( this.formula.getReferredColumn( ) ) );
			// Sort referred columns by position. The greatest one comes first.
			Collections.sort( referred, new Comparator<IColumnMeta>( ) {

				public int compare( IColumnMeta arg0, IColumnMeta arg1 ) {
					try {
						return arg1.getPosition( ) - arg0.getPosition( );
					}
					catch ( LinkedDataModelException e ) {
						throw new RuntimeException( e );
					}
				}
			} );

			IColumnMeta baseColumnMeta = referred.get( 0 );
			// filtered holds leaf offsets. When the base column is a node they become parent node
			// offsets, and leaves under one node collapse to one entry: leaves 10..14 under node 2
			// all yield 2.
			if ( baseColumnMeta.getPosition( ) < ds.leafColumnStartingPosition( )
					&& filtered != null ) {
				// Project the filtered leaf offsets to the base column's node
				// offsets.
				ArraySet projectedFiltered = new ArraySet( );
				for ( IntSet.IntIterator it = filtered.iterator( ); it.hasNext( ); ) {
					projectedFiltered.add( ds.getParentNodeOffset( ds.leafColumnStartingPosition( ),
							baseColumnMeta.getPosition( ),
							it.next( ) ) );
				}
				filtered = projectedFiltered;
			}
			baseIterationColumn = ColumnFactory.createRandomAccessColumn( referred.get( 0 ),
					filtered );
			// From here the formula reads its referred columns at baseIterationColumn's current
			// row.
			formula.setValueGetter( referred.get( 0 ),
					new SingleColumnValueGetter( baseIterationColumn ) );
			for ( int i = 1; i < referred.size( ); i++ ) {
				formula.setValueGetter( referred.get( i ),
						new UpperColumnValueGetter( baseIterationColumn,
								referred.get( i ) ) );
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getDataSet()
		 */
		public IDataSet getDataSet( ) throws LinkedDataModelException {
			return this.ds;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getName()
		 */
		public String getName( ) throws LinkedDataModelException {
			// Only getDataSet, getPosition, next, getCurrentValue and getCurrentOffset are
			// implemented; the rest throw.
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getDataType()
		 */
		public int getDataType( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getPosition()
		 */
		public int getPosition( ) throws LinkedDataModelException {
			// Reports the base column's level, which stage 4 uses to decide whether matches need
			// projection to leaves.
			return baseIterationColumn.getPosition( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getDecorateType()
		 */
		public ColumnDecorator getDecorateType( )
				throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getQualifiedName()
		 */
		public String getQualifiedName( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.data.linkeddatamodel.api.IColumn#next()
		 */
		public boolean next( ) throws LinkedDataModelException {
			return baseIterationColumn.next( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getCurrentECode()
		 */
		public int getCurrentECode( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getCurrentValue()
		 */
		public Object getCurrentValue( ) throws LinkedDataModelException {
			// Evaluated anew on every call, from the base column's current row.
			return formula.evaluate( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getCurrentOffset()
		 */
		public int getCurrentOffset( ) throws LinkedDataModelException {
			return baseIterationColumn.getCurrentOffset( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#containsOffset(int)
		 */
		public boolean containsOffset( int index )
				throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getECodeAtOffset(
		 * int)
		 */
		public int getECodeAtOffset( int offset )
				throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.data.linkeddatamodel.api.IColumn#
		 * getValueAtEcode(int)
		 */
		public Object getValueAtEcode( int ecode )
				throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.data.linkeddatamodel.api.IColumn#
		 * getValueAtOffset(int)
		 */
		public Object getValueAtOffset( int offset )
				throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.data.linkeddatamodel.api.IColumn#
		 * getValueEcode(java.lang.Object)
		 */
		public int getValueEcode( Object value )
				throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#filtered()
		 */
		public boolean filtered( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#isLeaf()
		 */
		public boolean isLeaf( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.obvivio.birt.data.linkeddatamodel.api.IColumn#size()
		 */
		public int size( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.obvivio.birt.data.linkeddatamodel.api.IColumn#getMeta()
		 */
		public IColumnMeta getMeta( ) throws LinkedDataModelException {
			throw new UnsupportedOperationException( );
		}

	}
}
