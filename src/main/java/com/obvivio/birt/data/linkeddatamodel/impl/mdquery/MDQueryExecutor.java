/*
 * Runs a multidimensional query with an X edge and a Y edge over linked data sets and returns a
 * cursor of edge tuples and aggregation values; if the context has a document reader, it returns
 * the stored cursor instead. execute drives the flow in order. Drill filters turn edge group
 * columns into drill formulas, and first-priority filters shrink the rows while they are joined
 * and buffered. Aggregations are spread over group column patterns by a greedy cover, and each
 * pattern is sorted and grouped to fill one shared AggrValueCursor. Last-priority filters then
 * narrow the edge tuples and the groups used for output formulas, while the aggregation values
 * stay as first computed. Edge group column lists are changed in place during drill preparation,
 * so later steps unwrap DrillNodeFormula columns to their base wherever they must match real
 * columns.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException.ErrorCode;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.ILinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable.Priority;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;
import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.FormulaWithAggregationSortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IDrillFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition.FilterFunction;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinitionWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.impl.BaseQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.impl.ColumnBuffer;
import com.obvivio.birt.data.linkeddatamodel.impl.GroupedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.GroupedSortedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.JoinNodePopulator;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.SortedDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableEcodeChainToValue;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableEdgeCursorDataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableMultiDimensionalCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SingleColumnValueGetter;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Relies on inherited helpers, among them preProcessFilter, getEcode, getColumnsUsedInQuery,
 * createInternalTopNFilters, getInternalAggrName and populateMustIncludedColumnFromAggrFilter.
 */
public class MDQueryExecutor extends BaseQueryExecutor 
{
	private static Logger logger = Logger.getLogger( MDQueryExecutor.class.getName( ) );
	
	public MDQueryExecutor() throws LinkedDataModelException
	{
	}
	
	/**
	 * When the context has a document reader, returns the stored cursor and skips all computation;
	 * otherwise computes the result and serializes it when a document writer is present. The steps
	 * keep a fixed order: drill preparation rewrites the edge group columns that the join, the
	 * column buffer and every key array are built from, and first-priority filters must shrink the
	 * buffer before any grouping reads it.
	 */
	public IMultiDimensionalCursor execute( IMultiDimensionalQuery mdQuery )
			throws LinkedDataModelException
	{
		long start = System.currentTimeMillis( );

		if ( mdQuery.getContext( ) != null )
		{
			ILinkedDataModelQueryContext context = mdQuery.getContext( );
			if ( context.getDocReader( ) != null )
			{
				return new SerializableMultiDimensionalCursor( context.getDocReader( ),
						mdQuery );
			}
		}

		// Runs before the filters are split by priority below.
		preProcessFilter( mdQuery, false );
		
		// Both edges are rewritten before the join node is built, because the join and the buffer
		// take their sort columns from these group column lists.
		prepareEdgeForDrill( mdQuery.getXEdge( ) );
		prepareEdgeForDrill( mdQuery.getYEdge( ) );

		// Before loading the real data, try to apply as much as possible view filters
		List<ISelectorFilterDefinition> selectorFiltersP1 = new ArrayList<ISelectorFilterDefinition>();
		List<IAggregationFilterDefinition> aggregationFiltersP1 = new ArrayList<IAggregationFilterDefinition>();
		List<IAggregationFilterDefinition> topNAggregationFiltersP1 = new ArrayList<IAggregationFilterDefinition>();
		List<FormulaWithAggregationFilterDefinition> aggregationFormulaSelectorFilterP1 = new ArrayList<FormulaWithAggregationFilterDefinition>();
		DrillFilters drillFiltersP1 = new DrillFilters();
		// Splits the query filters into the lists above by kind, keeping only those at FIRST
		// priority.
		populateFilterAtPriorityLevel( mdQuery,
				selectorFiltersP1,
				aggregationFiltersP1,
				topNAggregationFiltersP1,
				drillFiltersP1,
				aggregationFormulaSelectorFilterP1,
				IPrioritizable.Priority.FIRST );

		// Construct join node
		IFlatDataSetIterator node = createJoinNode( mdQuery, selectorFiltersP1 );
		
		// The buffer holds the X group columns followed by the Y group columns; each key array
		// built later uses the same column metas.
		ColumnBuffer cb = createColumnBuffer( mdQuery, node );
				
		// Aggregation filters act on the buffer before the final grouping, so rows of failing
		// groups are gone when the reported aggregations are computed; plain aggregation filters
		// run first, then top and bottom filters, turned into internal aggregations, run on the
		// rows left.
		applyAggregationFilterToColumnBuffer( mdQuery,
				cb,
				aggregationFiltersP1,
				aggregationFormulaSelectorFilterP1 );
		applyAggregationFilterToColumnBuffer( mdQuery,
				cb,
				createInternalTopNFilters( topNAggregationFiltersP1 ),
				new ArrayList<FormulaWithAggregationFilterDefinition>( ) );
		
		// filter, sort and do group
		List<ISelectorFilterDefinition> selectorFiltersP2 = new ArrayList<ISelectorFilterDefinition>();
		List<IAggregationFilterDefinition> aggregationFiltersP2 = new ArrayList<IAggregationFilterDefinition>();
		List<IAggregationFilterDefinition> topNAggregationFiltersP2 = new ArrayList<IAggregationFilterDefinition>();

		List<FormulaWithAggregationFilterDefinition> aggregationFormulaSelectorFilterP2 = new ArrayList<FormulaWithAggregationFilterDefinition>();
		DrillFilters drillFiltersP2 = new DrillFilters();
		// Collects the LAST priority filters, which act only after the aggregation values below
		// are computed.
		populateFilterAtPriorityLevel( mdQuery,
				selectorFiltersP2,
				aggregationFiltersP2,
				topNAggregationFiltersP2,
				drillFiltersP2,
				aggregationFormulaSelectorFilterP2,
				IPrioritizable.Priority.LAST );
		// Any last-priority filter switches the flow below: edge tuples then come from a second
		// grouping of the filtered rows, not from the most detailed aggregation pattern. Drill
		// filters are not counted here.
		boolean hasViewingFilter = !selectorFiltersP2.isEmpty( )
				|| !aggregationFiltersP2.isEmpty( )
				|| !topNAggregationFiltersP2.isEmpty( )
				|| !aggregationFormulaSelectorFilterP2.isEmpty( );

		Map<GroupColumnPattern,List<IAggregationDefinition>> group2AggrMap = new HashMap<GroupColumnPattern, List<IAggregationDefinition>>( );

		// Fills the map with patterns that together cover every query aggregation, including at
		// least one that spans all X and Y group columns, possibly with no aggregations.
		findAllPossibleGroupColumnPattern( mdQuery, group2AggrMap );

		// Do grouping
		EdgeCursorPopulatorHelper edgeCursorPopulatorHelper = null;
		AggrValueCursor aggrValueCursor = new AggrValueCursor( );
		GroupedDataSet groupedMostDetailed = null;
		boolean groupedMostDetailedXPriority = false;

		// Each pattern is sorted and grouped on its own and writes its aggregations into the
		// shared aggrValueCursor; HashMap iteration order decides which pattern runs first.
		for ( Entry<GroupColumnPattern, List<IAggregationDefinition>> entry : group2AggrMap.entrySet( ) )
		{
			// Every key column sorts ascending, so equal keys are adjacent when grouping.
			boolean[] sortDirections = new boolean[entry.getKey( ).size( )];
			Arrays.fill( sortDirections, true );
			IColumnMeta[] groupKeyColumns = entry.getKey( )
					.getColumns( mdQuery.getXEdge( ).getGroupColumns( ),
							mdQuery.getYEdge( ).getGroupColumns( ) )
					.toArray( new IColumnMeta[0] );
			SortedDataSet sorted = new SortedDataSet( mdQuery,
					cb,
					groupKeyColumns,
					sortDirections );
			// A GroupedSortedDataSet is used when populateMustIncludedColumnFromAggrFilter returns
			// columns for this pattern's aggregations, otherwise a plain GroupedDataSet.
			GroupedDataSet grouped = populateMustIncludedColumnFromAggrFilter( entry.getValue( ) )
					.isEmpty( )
					? new GroupedDataSet( mdQuery, sorted, groupKeyColumns, entry.getValue( ),
							(LinkedDataModelQueryContext)mdQuery.getContext() )
					: new GroupedSortedDataSet( mdQuery, sorted, groupKeyColumns, entry.getValue( ),
							(LinkedDataModelQueryContext)mdQuery.getContext() );
			// Tells whether this pattern's key lists the X columns before the Y columns.
			boolean xPriority = entry.getKey( ).xFirst;

			// Only a pattern covering all group columns can yield full edge tuples.
			if ( entry.getKey( ).size( ) == mdQuery.getXEdge( )
					.getGroupColumns( )
					.size( ) + mdQuery.getYEdge( ).getGroupColumns( ).size( ) )
			{
				// Without viewing filters the edge tuples are collected during this grouping. The
				// helper gets the group column count and flag of whichever axis leads the key.
				// With viewing filters the helper stays null here and is created later.
				if ( !hasViewingFilter )
				{
					if ( xPriority )
					{
						edgeCursorPopulatorHelper = new EdgeCursorPopulatorHelper( mdQuery.getXEdge( )
								.getGroupColumns( )
								.size( ),
								true,
								null,
								null,
								mdQuery );
					}
					else
					{
						edgeCursorPopulatorHelper = new EdgeCursorPopulatorHelper( mdQuery.getYEdge( )
								.getGroupColumns( )
								.size( ),
								false,
								null,
								null,
								mdQuery );
					}
				}
				
				grouped.populateAggrValueCursor( aggrValueCursor,
						xPriority,
						edgeCursorPopulatorHelper );
				// Kept for output formulas, which need ecode chains over every group column.
				groupedMostDetailed = grouped;
				groupedMostDetailedXPriority = xPriority;
			}
			else
			{
				grouped.populateAggrValueCursor( aggrValueCursor,
						xPriority,
						null );
			}
		}
		
		// Runs only after every pattern has written to the cursor, and does nothing when no
		// aggregation has a time function.
		calculateTimeFunction( mdQuery.getAggregations( ), aggrValueCursor );

		// Groups the query sorts by their column for the edge sorting below.
		Map<IColumnMeta, List<ISortDefinition>> groupToSortMap = populateGroupToSortMap( mdQuery );

		if ( hasViewingFilter )
		{
			if ( !selectorFiltersP2.isEmpty( ) )
			{
				// Applies last-priority selector filters by wrapping the buffered rows in a new
				// join node and rebuilding the buffer over all its columns.
				IFlatDataSetIterator temp = JoinNodePopulator.populateJoinNode( cb.getIterator( ),
						new HashSet<IColumnMeta>( ),
						selectorFiltersP2 );
				cb = new ColumnBuffer( mdQuery, temp, temp.getColumns( ) );
			}
			// These aggregation filters compute their aggregations again on the reduced buffer,
			// apart from the values already in aggrValueCursor.
			applyAggregationFilterToColumnBuffer( mdQuery,
					cb,
					aggregationFiltersP2,
					aggregationFormulaSelectorFilterP2 );
			applyAggregationFilterToColumnBuffer( mdQuery,
					cb,
					createInternalTopNFilters( topNAggregationFiltersP2 ),
					new ArrayList<FormulaWithAggregationFilterDefinition>( ) );

			// Re-sorts by all group columns, X first, to regroup the surviving rows.
			List<IColumnMeta> sortKeys = new ArrayList<IColumnMeta>( );
			sortKeys.addAll( mdQuery.getXEdge( ).getGroupColumns( ) );
			sortKeys.addAll( mdQuery.getYEdge( ).getGroupColumns( ) );
			IColumnMeta[] sortKeysArray = sortKeys.toArray( new IColumnMeta[0] );
			boolean[] sortDirection = new boolean[sortKeys.size( )];
			Arrays.fill( sortDirection, true );
			SortedDataSet sorted = new SortedDataSet( mdQuery,
					cb,
					sortKeysArray,
					sortDirection );
			// No aggregations are grouped here. This pass only collects edge tuples through the
			// new helper, and the cursor it fills is thrown away, so the reported aggregation
			// values are those computed before the viewing filters.
			GroupedDataSet grouped = new GroupedDataSet( sorted,
					sortKeysArray,
					null,
					(LinkedDataModelQueryContext)mdQuery.getContext( ) );
			edgeCursorPopulatorHelper = new EdgeCursorPopulatorHelper( mdQuery.getXEdge( )
					.getGroupColumns( )
					.size( ), true, null, null, mdQuery );
			grouped.populateAggrValueCursor( new AggrValueCursor( ),
					true,
					edgeCursorPopulatorHelper );
			// Output formulas are then evaluated over the filtered groups in X-first key order.
			groupedMostDetailed = grouped;
			groupedMostDetailedXPriority = true;
		}
		
		// Adds one value table per output formula to aggrValueCursor, under the formula name,
		// before the edges and the cursor are built.
		populateOutputColumns( mdQuery, 
				mdQuery.getColumns(), 
				aggrValueCursor,
				groupedMostDetailed,
				groupedMostDetailedXPriority );
		// The helper was set either in the grouping loop or in the viewing-filter branch; it holds
		// each axis's distinct key tuples as ecode arrays.
		List<int[]> xEcodes = edgeCursorPopulatorHelper.getXEcodes( );
		List<int[]> yEcodes = edgeCursorPopulatorHelper.getYEcodes( );

		// An axis with no group columns gets no edge.
		SerializableEdgeCursorDataSet xEdge = mdQuery.getXEdge( )
				.getGroupColumns( )
				.isEmpty( ) ? null : populateXEdge( mdQuery,
				xEcodes,
				aggrValueCursor,
				groupToSortMap );
		if ( xEdge != null )
		{
			// Validate edge size
			if ( xEdge.getLeafSize( ) > mdQuery.getContext( )
					.getMaxXColumns( ) )
			{
				// X leaves are checked against getMaxXColumns and reported as too many columns;
				// the Y check below uses getMaxYColumns and reports too many rows.
				throw new LinkedDataModelException( ErrorCode.ExceedMaxNumberOfColumns, 
						mdQuery.getContext( )
						.getMaxXColumns(), 
						xEdge.getLeafSize( ) );
			}
		}
		SerializableEdgeCursorDataSet yEdge = mdQuery.getYEdge( )
				.getGroupColumns( )
				.isEmpty( ) ? null : populateYEdge( mdQuery,
				yEcodes,
				aggrValueCursor,
				groupToSortMap );
		if ( yEdge != null )
		{
			// Validate edge size
			if ( yEdge.getLeafSize( ) > mdQuery.getContext( )
					.getMaxYColumns( ) )
			{
				throw new LinkedDataModelException( ErrorCode.ExceedMaxNumberOfRows, 
						mdQuery.getContext( )
						.getMaxYColumns( ), 
						yEdge.getLeafSize( ) );
			}
		}

		// Either edge may be null here when its axis has no group columns.
		MultiDimensionalCursor result = new SerializableMultiDimensionalCursor( xEdge,
				yEdge,
				aggrValueCursor,
				mdQuery );
		
		// Only a freshly computed result gets here to be serialized; a reader-backed result was
		// returned at the start.
		if ( mdQuery.getContext( ) != null )
		{
			ILinkedDataModelQueryContext context = mdQuery.getContext( );
			if ( context.getDocWriter( ) != null )
			{
				((SerializableMultiDimensionalCursor)result).serialize( context.getDocWriter( ), mdQuery );
			}
		}
		
		long end = System.currentTimeMillis( );
		// Logs the elapsed milliseconds, tagged with the query id.
		logger.info( "["
				+ mdQuery.getQueryId( )
				+ "] Multidimensional query finishes in:"
				+ ( end - start ) );
		
		return result;
	}

	/**
	 * Returns null and leaves the edge alone when there is no drill filter or its tuple list is
	 * empty. The drill node is created before the group columns are replaced, since
	 * createDrillNode picks ecode matching only when no group column is a formula. Example: group
	 * columns [Year, Month] become two formula columns, one over [Year] and one over [Year,
	 * Month], each keeping the data type of the column it replaces.
	 */
	private DrillNode prepareEdgeForDrill( IEdgeDefinition edge ) throws LinkedDataModelException
	{
		DrillNode drillNode = null;
		if ( edge.getDrillFilter( ) != null
				&& !edge.getDrillFilter( ).getTuple( ).isEmpty( ) )
		{
			drillNode = createDrillNode( edge );

			// We need to make the group column as formulas, which can lead to the drill node, to validate the column is
			// involved in drill or not.
			List<IColumnMeta> groupColumns = edge.getGroupColumns( );
			List<IColumnMeta> replacement = new ArrayList<IColumnMeta>( );
			for ( int i = 0; i < groupColumns.size( ); i++ )
			{
				DrillNodeFormula formula = new DrillNodeFormula( drillNode, new ArrayList<IColumnMeta>( groupColumns.subList( 0, i + 1 ) ) );
				ColumnMeta cm = new ColumnMeta( formula.getName( ), groupColumns.get( i )
						.getDataType( ), formula );
				replacement.add( cm );
			}

			// The edge's own list is changed in place, so the query and every later caller see the
			// formula columns.
			edge.getGroupColumns( ).clear( );
			edge.getGroupColumns( ).addAll( replacement );
		}

		return drillNode;
	}

	/**
	 * Binds each output formula's referred columns and aggregations to value getters over the most
	 * detailed grouping, evaluates the formulas and stores one value table per formula in
	 * aggrValueCursor under its name. Does nothing for an empty column list.
	 * applyAggregationFilterToColumnBuffer also calls it to compute the base columns of formula
	 * filters.
	 */
	private void populateOutputColumns( IMultiDimensionalQuery mdQuery,
			List<IColumnMeta> outputColumns, AggrValueCursor aggrValueCursor, 
			GroupedDataSet groupedMostDetailed, 
			boolean groupedMostDetailedXPriority ) throws LinkedDataModelException
	{
		if ( !outputColumns.isEmpty( ) )
		{
			IColumn[] columns = null;
			// The columns array always follows the grouping's key order, which the priority flag
			// describes; a GroupedSortedDataSet exposes its key columns through
			// getColumn4Grouping.
			if ( groupedMostDetailed instanceof GroupedSortedDataSet )
			{
				columns = ( (GroupedSortedDataSet) groupedMostDetailed ).getColumn4Grouping( );
			}
			else
			{
				columns = groupedMostDetailed.getColumns( );
			}
			IColumn[] xColumns = null;
			IColumn[] yColumns = null;
			
			// Example with two X columns and one Y column: X-first keys [X1, X2, Y1] split into X
			// [X1, X2] and Y [Y1]; Y-first keys [Y1, X1, X2] split into Y [Y1] and X [X1, X2].
			if ( groupedMostDetailedXPriority )
			{
				xColumns = Arrays.copyOfRange( columns, 0, mdQuery.getXEdge( )
						.getGroupColumns( )
						.size( ) );
				yColumns = Arrays.copyOfRange( columns, mdQuery.getXEdge( )
						.getGroupColumns( )
						.size( ), columns.length );
			}
			else
			{
				xColumns = Arrays.copyOfRange( columns, mdQuery.getYEdge( )
						.getGroupColumns( )
						.size( ), columns.length );
				yColumns = Arrays.copyOfRange( columns, 0, mdQuery.getYEdge( )
						.getGroupColumns( )
						.size( ) );
			}

			// Output columns without a formula are skipped, and the set merges duplicate formulas;
			// each output column is cast to ColumnMeta, so other IColumnMeta types fail here.
			Set<IFormula> formulaSets = new HashSet<IFormula>( );
			for ( IColumnMeta meta : outputColumns )
			{
				IFormula formula = ( (ColumnMeta) meta ).getFormula( );
				if ( formula != null )
					formulaSets.add( formula );
			}

			// fill referred value getter
			Set<IFormula> constantFormula = new HashSet<IFormula>( );
			for ( IFormula formula : formulaSets )
			{
				// A formula with no referred columns and no referred aggregations ends up treated
				// as a constant.
				boolean isConstant = true;
				for ( IColumnMeta referred : formula.getReferredColumn( ) )
				{
					isConstant = false;
					IValueGetter getter = null;

					// Scans every key column, and a later match replaces an earlier getter, so the
					// last matching column wins.
					for ( int i = 0; i < columns.length; i++ )
					{
						// A drill formula key column is compared through its base column, so
						// formulas written against the real column still find it.
						IColumnMeta temp = columns[i].getMeta( );
						if (temp != null && temp.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
						{
							IFormula formula1 = ((ColumnMeta)temp).getFormula();
							if (formula1 instanceof DrillNodeFormula)
								temp = ((DrillNodeFormula)formula1).getBase();
						}
						
						// A match needs the same data set and position. When the referred column
						// carries a column in a joined data set, decorate types are compared
						// against that inner column, and a JOINED key column is unwrapped the same
						// way.
						if ( temp.getDataSet( ) == referred.getDataSet( ) )
						{
							if ( temp.getPosition( ) == referred.getPosition( ) )
							{
								if ( referred instanceof ColumnMeta &&
										( (ColumnMeta) referred ).getColumnInJoinedDataSet( ) != null)
								{
									IColumnMeta temp1 = temp;
									if (temp.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED)
										temp1 = ((ColumnMeta)temp).getColumnInJoinedDataSet();
									if (temp1
											.getDecorateType( ).equals(
											( (ColumnMeta) referred ).getColumnInJoinedDataSet(  ).getDecorateType( ) ))
										getter = new SingleColumnValueGetter( columns[i] );
								}
								else if ( temp.getDecorateType( ).equals( referred.getDecorateType( ) ) )
								{
										getter = new SingleColumnValueGetter( columns[i] );
								}	
							} 
						}
						// A formula key column also serves any referred column that it references
						// itself, by handing out its own value getter for it.
						if (temp.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
						{
							IFormula formula1 = ((ColumnMeta)temp).getFormula();				
							List<IColumnMeta> referredColumns = formula1.getReferredColumn();
							for (IColumnMeta meta : referredColumns)
							{
								if (referred.equals(meta))
									getter = formula1.getValueGetter( meta );
							}							
						}
					}

					// No key column can supply the referred column, so the formula refers to
					// something outside both edges.
					if ( getter == null )
					{
						throw new LinkedDataModelException( ErrorCode.FormualInMDQueryReferToColumnNotInEdge, referred.getName( ) );
					}
					formula.setValueGetter( referred, getter );
				}
				// Aggregation getters read the aggregation's value table and are given the X and Y
				// key column slices; the cast expects that table to already be in aggrValueCursor
				// as an EcodeChainToAggrValue.
				for ( IAggregationDefinition aggr : formula.getReferredAggregation( ) )
				{
					isConstant = false;
					EcodeChainToAggrValue ecodeChain2AggrValue = (EcodeChainToAggrValue) aggrValueCursor.getEcodeChainToValue( aggr.getName( ) );
					formula.setValueGetter( aggr, new AggregationValueGetter( ecodeChain2AggrValue, xColumns, yColumns )  );
				}
				if (isConstant)
				{
					constantFormula.add(formula);
				}
			}
			
			// Constants are evaluated once and stored as one value at index 0 under an empty ecode
			// chain, with group levels of zero on both axes.
			for (IFormula formula : constantFormula)
			{
				List<Object> value = new ArrayList<Object>();
				value.add(formula.evaluate());
				Map<EcodeChain, Integer> map = new HashMap<EcodeChain, Integer>();
				map.put(new EcodeChain(new int[0]), 0);
				SerializableEcodeChainToValue ecodeChainToValue = new SerializableEcodeChainToValue(
						formula.getDataType(),
						map,
						value,
						0,
						0, 
						groupedMostDetailedXPriority);
				aggrValueCursor.put( formula.getName( ), ecodeChainToValue );
			}
			// The remaining formulas depend on group values and are evaluated once per group
			// below.
			formulaSets.removeAll( constantFormula );

			// handle other formula
			if (formulaSets.size( ) > 0)
			{
				IFormula[] formulas = new ArrayList<IFormula>( formulaSets ).toArray( new IFormula[0] );
				
				// One map per formula, from an evaluated value to the ecode chains of the groups
				// giving that value.
				@SuppressWarnings("unchecked")
				Map<Object, List<EcodeChain>>[] value2EcodeChains = new HashMap[formulas.length];
				
				for (int i = 0; i < value2EcodeChains.length; i++)
				{
					value2EcodeChains[i] = new HashMap<Object, List<EcodeChain>>();
				}
				
				// Reset before the pass so iteration starts at the first group, and again after it
				// so later users such as filter start fresh.
				groupedMostDetailed.reset( );
				while ( groupedMostDetailed.nextGroupInstance( ) )
				{
					// The chain holds each key column's current ecode in key order and so
					// identifies the group.
					int[] ecodeChainArray = new int[columns.length];
					for ( int i = 0; i < ecodeChainArray.length; i++ )
					{
						ecodeChainArray[i] = columns[i].getCurrentECode( );
					}
					EcodeChain ecodeChain = new EcodeChain( ecodeChainArray );

					for ( int i = 0; i < formulas.length; i++ )
					{
						// The getters bound above read the current group through the key columns.
						Object value = formulas[i].evaluate( );
						if ( value2EcodeChains[i].get( value ) == null )
						{
							value2EcodeChains[i].put( value, new ArrayList<EcodeChain>( ) );
						}
						value2EcodeChains[i].get( value ).add( ecodeChain );
					}
				}
				groupedMostDetailed.reset( );

				// Distinct values get indexes in map iteration order. Example: value A for chains
				// c1 and c3 and B for c2 give values [A, B] and the map {c1:0, c3:0, c2:1}.
				for ( int i = 0; i < formulas.length; i++ )
				{
					Map<EcodeChain, Integer> map = new HashMap<EcodeChain, Integer>();
					List<Object> values = new ArrayList<Object>( );
					for ( Entry<Object, List<EcodeChain>> value2EcodeChain : value2EcodeChains[i].entrySet( ) )
					{
						int index = values.size( );
						values.add( value2EcodeChain.getKey( ) );
						for ( EcodeChain echain : value2EcodeChain.getValue( ) )
						{
							map.put( echain, index );
						}
					}
					SerializableEcodeChainToValue ecodeChainToValue = null;
					
					// A formula that refers only to aggregations is stored as an
					// EcodeChainToAggrValue that keeps the formula and the grouping's column meta;
					// any formula that refers to a column is stored as plain values of its data
					// type.
					if ( formulas[i].getReferredAggregation( ).isEmpty( ) == false && formulas[i].getReferredColumn( ).isEmpty( ) )
					{
						ecodeChainToValue = new EcodeChainToAggrValue( formulas[i],
								map,
								values,
								mdQuery.getXEdge( ).getGroupColumns( ).size( ),
								mdQuery.getYEdge( ).getGroupColumns( ).size( ),
								getInnerMostGroupLevel( formulas[i].getReferredColumn( ), formulas[i].getReferredAggregation( ), true, mdQuery),
								getInnerMostGroupLevel( formulas[i].getReferredColumn( ), formulas[i].getReferredAggregation( ), false, mdQuery),
								groupedMostDetailedXPriority, 
								groupedMostDetailed.getColumnMeta());
					}
					else
					{
						ecodeChainToValue = new SerializableEcodeChainToValue( formulas[i].getDataType( ),
								map,
								values,
								mdQuery.getXEdge( ).getGroupColumns( ).size( ),
								mdQuery.getYEdge( ).getGroupColumns( ).size( ),
								getInnerMostGroupLevel( formulas[i].getReferredColumn( ), formulas[i].getReferredAggregation( ), true, mdQuery),
								getInnerMostGroupLevel( formulas[i].getReferredColumn( ), formulas[i].getReferredAggregation( ), false, mdQuery),
								groupedMostDetailedXPriority);
					}
					
					aggrValueCursor.put( formulas[i].getName( ), ecodeChainToValue );
				}
			}
		}
	}

	/**
	 * Returns how many leading group columns of one axis a formula depends on: the largest
	 * one-based position of a referred column on that axis, or the largest aggregation level on
	 * that axis if that is higher. Example: X columns [Year, Quarter, Month] and a referred
	 * Quarter give 2, and an aggregation at X level 3 raises this to 3. A column not on the axis
	 * yields -1 + 1 = 0 and never raises the result.
	 */
	private int getInnerMostGroupLevel( List<IColumnMeta> referredColumns,
			List<IAggregationDefinition> referredAggr, boolean isX, IMultiDimensionalQuery mdQuery ) throws LinkedDataModelException
	{
		int index = 0;
		List<IColumnMeta> groupColumns = isX ? mdQuery.getXEdge( ).getGroupColumns( )
				: mdQuery.getYEdge( ).getGroupColumns( );
		for ( IColumnMeta column : referredColumns )
		{
			int newIndex = findCorrespondingGroupColumn( groupColumns, column ) + 1;
			if ( newIndex > index )
			{
				index = newIndex;
			}
		}
		int groupLevelFromAggr = isX ? getInnerMostXGroupLevel( referredAggr )
				: getInnerMostYGroupLevel( referredAggr );
		if ( groupLevelFromAggr > index )
		{
			index = groupLevelFromAggr;
		}
		return index;
	}

	/**
	 * Returns the column's index in groupColumns. If direct lookup fails, a drill formula column
	 * is matched by its base column. Returns -1 when neither matches.
	 */
	private int findCorrespondingGroupColumn( List<IColumnMeta> groupColumns,
			IColumnMeta column ) throws LinkedDataModelException
	{
		int index = groupColumns.indexOf( column );
		if ( index == -1 )
		{
			// Maybe there is drill involved, which can cause the group column
			// becomes expression.
			for ( int i = 0; i < groupColumns.size( ); i++ )
			{
				IColumnMeta meta = groupColumns.get( i );
				if ( meta.getDecorateType( ) == ColumnDecorator.FORMULA )
				{
					IFormula formula = ( (ColumnMeta) meta ).getFormula( );
					if ( formula instanceof DrillNodeFormula )
					{
						meta = ( (DrillNodeFormula) formula ).getBase( );
					}
				}

				if ( meta.equals( column ) )
				{
					index = i;
					break;
				}
			}
		}

		return index;
	}
	
	/**
	 * Largest X group level among the aggregations, or 0 for an empty list.
	 */
	private int getInnerMostXGroupLevel( List<IAggregationDefinition> referredAggr )
	{
		int result = 0;
		for ( IAggregationDefinition aggr : referredAggr )
		{
			if ( result < aggr.getXGroupLevel( ) )
			{
				result = aggr.getXGroupLevel( );
			}
		}
		return result;
	}

	/**
	 * Largest Y group level among the aggregations, or 0 for an empty list.
	 */
	private int getInnerMostYGroupLevel( List<IAggregationDefinition> referredAggr )
	{
		int result = 0;
		for ( IAggregationDefinition aggr : referredAggr )
		{
			if ( result < aggr.getYGroupLevel( ) )
			{
				result = aggr.getYGroupLevel( );
			}
		}
		return result;
	}

	/**
	 * Returns the given node unchanged when it is null or already ecode based; otherwise builds a
	 * new ecode-based node from the edge's drill filter.
	 */
	protected DrillNode createEcodeDrillNode( IEdgeDefinition edge, DrillNode drillNode ) throws LinkedDataModelException
	{
		if ( drillNode != null && !drillNode.isEcodeBased( ) )
		{
			drillNode = createEcodeDrillNode( edge );
		}

		return drillNode; 
	}

	/**
	 * Turns an edge's drill into a row filter: a column whose formula is a FormulaForDrillFilter
	 * over the node and the edge's group columns, tested with FilterFunction.TRUE.
	 */
	private ISelectorFilterDefinition createSelectFilterForDrill( IEdgeDefinition edge, DrillNode node, boolean isXEdge ) throws LinkedDataModelException
	{
		FormulaForDrillFilter formula = new FormulaForDrillFilter( node, edge.getGroupColumns( ), isXEdge );
		ColumnMeta dummyColumnForDrillFilter = new ColumnMeta( formula.getName( ), formula.getDataType( ), formula );
		ISelectorFilterDefinition filter = new SelectorFilterDefinition( dummyColumnForDrillFilter, FilterFunction.TRUE );
		return filter;
	}

	/**
	 * Returns null without a drill filter; prepareEdgeForDrill calls this while the group columns
	 * are still the original ones.
	 */
	private DrillNode createDrillNode( IEdgeDefinition edge ) throws LinkedDataModelException
	{
		if ( edge.getDrillFilter( ) == null )
		{
			return null;
		}

		boolean createEcodeBasedNode = true;
		for ( IColumnMeta column : edge.getGroupColumns( ) )
		{
			if ( column.getDecorateType( ) == ColumnDecorator.FORMULA )
			{
				// if there is expression on group column, we should create
				// value based drill node.
				createEcodeBasedNode = false;
				break;
			}
		}

		if ( createEcodeBasedNode )
		{
			return createEcodeDrillNode( edge );
		}
		else
		{
			return createValueDrillNode( edge );
		}
	}

	/**
	 * Copies each drill tuple unchanged into a value-based node.
	 */
	private DrillNode createValueDrillNode( IEdgeDefinition edge ) throws LinkedDataModelException
	{
		DrillNode drillNode = new DrillNode( false );

		for ( List<Object[]> temp : edge.getDrillFilter( )
				.getTuple( ) )
		{
			drillNode.add( temp );
		}

		return drillNode;
	}

	/**
	 * Converts each drill tuple to ecodes: entry i of a tuple holds the values for group column i,
	 * and each value becomes that column's ecode. Columns whose decorate type is neither FORMULA
	 * nor NONE use the inherited getEcode. Other columns look the value up in their data set's
	 * dictionary by position, so such values must be Comparable. A BirtException is wrapped as a
	 * LinkedDataModelException.
	 */
	private DrillNode createEcodeDrillNode( IEdgeDefinition edge ) throws LinkedDataModelException
	{
		try
		{
			DrillNode drillNode = new DrillNode( true );

			for ( List<Object[]> temp : edge.getDrillFilter( )
					.getTuple( ) )
			{
				List<Object[]> newTuple = new ArrayList<Object[]>( );

				for ( int i = 0; i < temp.size( ); i++ )
				{
					Object[] values = temp.get( i );
					Integer[] ecodes = new Integer[values.length];

					for ( int j = 0; j < values.length; j++ )
					{
						IColumnMeta column = edge.getGroupColumns( )
								.get( i );
						ecodes[j] = column.getDecorateType( ) != ColumnDecorator.FORMULA
								&& column.getDecorateType( ) != ColumnDecorator.NONE
								? getEcode( column, values[j] )
										: column.getDataSet( ).getDictionary( ).getColumnEcode( column.getPosition( ), (Comparable)values[j] );
					}

					newTuple.add( ecodes );
				}

				drillNode.add( newTuple );
			}

			return drillNode;
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}
	
	/**
	 * Appends each query filter at the given priority to the list for its kind: selector filters,
	 * aggregation filters with a top or bottom operator, other aggregation filters, and filters on
	 * formulas with aggregations. Filters of other kinds are skipped. An edge's drill filter is
	 * recorded only when it is set and at this priority; otherwise its field stays null.
	 */
	private void populateFilterAtPriorityLevel( IMultiDimensionalQuery mdQuery,
			List<ISelectorFilterDefinition> selectorFilters,
			List<IAggregationFilterDefinition> aggregationFilters, 
			List<IAggregationFilterDefinition> topNAggregationFilters, 
			DrillFilters drillFilters, 
			List<FormulaWithAggregationFilterDefinition> aggregationFormulaSelectorFilter, 
			Priority priority ) throws LinkedDataModelException
	{
		for (IFilterDefinition selector : mdQuery.getFilters( ) )
		{
			if ( selector instanceof ISelectorFilterDefinition )
			{
				ISelectorFilterDefinition selectorFilter = (ISelectorFilterDefinition) selector;
				if ( selectorFilter.atPriority( priority ) )
				{
					selectorFilters.add( selectorFilter );
				}
			}
			else if (selector instanceof IAggregationFilterDefinition)
			{
				IAggregationFilterDefinition aggregationFilter = (IAggregationFilterDefinition) selector;
				if (LinkedDataModelQueryExecutor.isTopBottomFilter( aggregationFilter.getOperator( ) ) )
				{
					if (aggregationFilter.atPriority( priority ) )
					{
						topNAggregationFilters.add(aggregationFilter);
					}
				}
				else
				{
					if (aggregationFilter.atPriority( priority ) )
					{
						aggregationFilters.add(aggregationFilter);
					}
				}
			}
			else if (selector instanceof FormulaWithAggregationFilterDefinition)
			{
				FormulaWithAggregationFilterDefinition selectorFilter = (FormulaWithAggregationFilterDefinition) selector;
				if ( selectorFilter.atPriority( priority ) )
				{
					aggregationFormulaSelectorFilter.add( selectorFilter );
				}
			}
		}
		
		if ( mdQuery.getXEdge( ).getDrillFilter( ) != null
				&& mdQuery.getXEdge( ).getDrillFilter( ).atPriority( priority ) )
		{
			// The drill filter can be available on both axis.
			drillFilters.x = mdQuery.getXEdge( ).getDrillFilter( );
		}
		if ( mdQuery.getYEdge( ).getDrillFilter( ) != null
				&& mdQuery.getYEdge( ).getDrillFilter( ).atPriority( priority ) )
		{
			// The drill filter can be available on both axis.
			drillFilters.y = mdQuery.getYEdge( ).getDrillFilter( );
		}
	}
	
	/**
	 * Turns a top or bottom filter into an internal aggregation at group levels 0 and 0. It uses
	 * the matching ISTOPN, ISBOTTOMN, ISTOPNPERCENT or ISBOTTOMNPERCENT function over the filter's
	 * aggregation, with the filter's operands. Any other operator raises IncorrectStatus.
	 */
	@Override
	protected IAggregationDefinition createAggregationForTopNFilter( 
			IAggregationFilterDefinition filter ) throws LinkedDataModelException
	{
		switch (filter.getOperator( ) )
		{
			case TOP_N:
				return new AggregationDefinition( getInternalAggrName( ), 0, 0, 
						AggregationFunction.ISTOPN, filter.getAggregationDefinition( ), 
						filter.getOperands( ) );
			case BOTTOM_N:
				return new AggregationDefinition( getInternalAggrName( ), 0, 0, 
						AggregationFunction.ISBOTTOMN, filter.getAggregationDefinition( ), 
						filter.getOperands( ) );

			case TOP_PERCENT:
				return new AggregationDefinition( getInternalAggrName( ), 0, 0, 
						AggregationFunction.ISTOPNPERCENT, filter.getAggregationDefinition( ), 
						filter.getOperands( ) );
				
			case BOTTOM_PERCENT:
				return new AggregationDefinition( getInternalAggrName( ), 0, 0, 
						AggregationFunction.ISBOTTOMNPERCENT, filter.getAggregationDefinition( ), 
						filter.getOperands( ) );
			default:
				throw new LinkedDataModelException(ErrorCode.IncorrectStatus);
		}
	}
	
	/**
	 * Groups the sorts by their column and keeps their order within each column;
	 * getGroupSortDefinition looks drill formula columns up by their base column.
	 */
	private Map<IColumnMeta, List<ISortDefinition>> populateGroupToSortMap( IMultiDimensionalQuery mdQuery )
	{
		List<ISortDefinition> sorts = mdQuery.getSorts( );
		Map<IColumnMeta, List<ISortDefinition>> groupToSortMap = new HashMap<IColumnMeta, List<ISortDefinition>>( );
		for ( ISortDefinition sort : sorts )
		{
			if ( !groupToSortMap.containsKey( sort.getColumn( ) ) )
			{
				groupToSortMap.put( sort.getColumn( ), new ArrayList<ISortDefinition>( ) );
			}
			groupToSortMap.get( sort.getColumn( ) ).add( sort );
		}
		return groupToSortMap;
	}

	/**
	 * Sorts the Y tuples and wraps them in an edge data set over the Y group columns; the last
	 * argument is the column count minus one, for example 2 for three group columns.
	 */
	private SerializableEdgeCursorDataSet populateYEdge( 
			IMultiDimensionalQuery mdQuery, List<int[]> yEcodes,
			AggrValueCursor aggrValueCursor,
			Map<IColumnMeta, List<ISortDefinition>> groupToSortMap ) throws LinkedDataModelException 
	{

		List<int[]> yEcodesDataSetSource = sortEdge( aggrValueCursor,
				groupToSortMap,
				mdQuery.getYEdge( ).getGroupColumns( ),
				yEcodes );
		
		return new SerializableEdgeCursorDataSet( new EdgeCursorDataSetDataFeeder( mdQuery.getYEdge( )
				.getGroupColumns( ), yEcodesDataSetSource ), mdQuery.getYEdge( ).getGroupColumns( )
				.size( ) - 1);
	}

	/**
	 * Does the same as populateYEdge for the X axis.
	 */
	private SerializableEdgeCursorDataSet populateXEdge( IMultiDimensionalQuery mdQuery,
			List<int[]> xEcodes,
			AggrValueCursor aggrValueCursor,
			Map<IColumnMeta, List<ISortDefinition>> groupToSortMap ) throws LinkedDataModelException 
	{
		List<int[]> xEcodesDataSetSource = sortEdge( aggrValueCursor,
				groupToSortMap,
				mdQuery.getXEdge( ).getGroupColumns( ),
				xEcodes );
		
		return new SerializableEdgeCursorDataSet( new EdgeCursorDataSetDataFeeder( mdQuery.getXEdge()
				.getGroupColumns( ), xEcodesDataSetSource ), mdQuery.getXEdge()
				.getGroupColumns( )
				.size( ) - 1);
	}
	
	/**
	 * Buffers the join node's rows keyed by the X group columns followed by the Y group columns.
	 */
	private ColumnBuffer createColumnBuffer( IMultiDimensionalQuery mdQuery,
			IFlatDataSetIterator node ) throws LinkedDataModelException
	{
		List<IColumnMeta> groupColumns = new ArrayList<IColumnMeta>( );
		groupColumns.addAll( mdQuery.getXEdge( ).getGroupColumns( ) );
		groupColumns.addAll( mdQuery.getYEdge( ).getGroupColumns( ) );
		ColumnBuffer cb = new ColumnBuffer( mdQuery, node, groupColumns.toArray( new IColumnMeta[0] ) );
		return cb;
	}
	
	/**
	 * Drops buffer rows whose groups fail the given aggregation filters or formula filters, and
	 * does nothing when both lists are empty. The involved aggregations are spread over patterns
	 * without forcing a full pattern. Each pattern is grouped, and the valid row sets are
	 * intersected before one applyFilter call. Filters assigned to a pattern are removed from the
	 * caller's aggregationFilters list.
	 */
	private void applyAggregationFilterToColumnBuffer( IMultiDimensionalQuery mdQuery,
			ColumnBuffer cb, List<IAggregationFilterDefinition> aggregationFilters,
			List<FormulaWithAggregationFilterDefinition> selectorFiltersOnFormulaWithAggr ) throws LinkedDataModelException
	{
		if (aggregationFilters.size( ) > 0 || selectorFiltersOnFormulaWithAggr.size( ) > 0 )
		{
			List<IAggregationDefinition> usedAggregations = LinkedDataModelQueryExecutor.getInvolvedAggregations(
					aggregationFilters, selectorFiltersOnFormulaWithAggr );
			
			// The data set type is chosen from all query aggregations, not only the involved ones,
			// and is used for every pattern here.
			boolean useGroupedSortedDataSet = !populateMustIncludedColumnFromAggrFilter( mdQuery.getAggregations( ) )
					.isEmpty( );
			Map<GroupColumnPattern, List<IAggregationDefinition>> group2AggrMap = new HashMap<GroupColumnPattern, List<IAggregationDefinition>>( );
			findAllPossibleGroupColumnPattern( group2AggrMap,
					usedAggregations,
					mdQuery.getXEdge( ).getGroupColumns( ).size( ),
					mdQuery.getYEdge( ).getGroupColumns( ).size( ),
					false );
			
			Map<GroupColumnPattern, List<IAggregationFilterDefinition>> group2FilterMap = new HashMap<GroupColumnPattern, List<IAggregationFilterDefinition>>( );
			// Each filter goes to the first pattern, in iteration order, whose aggregation list
			// holds its aggregation, and is then removed so no later pattern takes it again.
			for (Entry<GroupColumnPattern, List<IAggregationDefinition>> entry : group2AggrMap.entrySet() )
			{
				List<IAggregationFilterDefinition> currentFilters = new ArrayList<IAggregationFilterDefinition>( );
				group2FilterMap.put( entry.getKey(), currentFilters );
				List<IAggregationDefinition> aggrs = entry.getValue( );
				for (IAggregationFilterDefinition aggrFilter : aggregationFilters)
				{
					if (aggrs.contains( aggrFilter.getAggregationDefinition( ) ) )
						currentFilters.add( aggrFilter );
				}
				aggregationFilters.removeAll( currentFilters );
			}
			
			
			IntSet filteredResult = null;
			AggrValueCursor valueCursor = new AggrValueCursor();
			GroupedDataSet detailMostGroupedDataSet = null;
			boolean xPriority = false;
			for ( Entry<GroupColumnPattern, List<IAggregationDefinition>> entry : group2AggrMap.entrySet() )
			{
				IColumnMeta[] groupKeyColumns = entry.getKey( )
						.getColumns( mdQuery.getXEdge( ).getGroupColumns( ),
								mdQuery.getYEdge( ).getGroupColumns( ) )
						.toArray( new IColumnMeta[0] );
				SortedDataSet sorted = new SortedDataSet( mdQuery,
						cb,
						groupKeyColumns,
						null );
				GroupedDataSet grouped = useGroupedSortedDataSet
						? new GroupedSortedDataSet( mdQuery, sorted, groupKeyColumns,
								entry.getValue(),
								(LinkedDataModelQueryContext)mdQuery.getContext() ) : new GroupedDataSet( mdQuery,
								sorted,
								groupKeyColumns,
								entry.getValue(),
								(LinkedDataModelQueryContext)mdQuery.getContext() );
				grouped.populateAggrValueCursor( valueCursor,
						entry.getKey( ).xFirst,
						null );
				// Runs again after each pattern, over every involved aggregation.
				calculateTimeFunction( new ArrayList<IAggregationDefinition>( usedAggregations ), valueCursor );

				// The pattern covering all group columns is kept for formula filters, which need
				// values per most detailed group.
				if ( entry.getKey( ).x + entry.getKey( ).y == mdQuery.getXEdge( ).getGroupColumns( ).size( )
						+ mdQuery.getYEdge( ).getGroupColumns( ).size( ) )
				{
					detailMostGroupedDataSet = grouped;
					xPriority = entry.getKey( ).xFirst;
				}

				if ( group2FilterMap.get( entry.getKey( ) ).size( ) > 0 )
				{
					IntSet validRows = grouped.filter( valueCursor,
							group2FilterMap.get( entry.getKey( ) ),
							new ArrayList<FormulaWithAggregationFilterDefinition>( ),
							entry.getKey( ).xFirst );
					// Row sets from different patterns are intersected, so a row survives only if
					// it passes every pattern's filters. Example: {1,2,3} and {2,3,5} leave {2,3}.
					if ( filteredResult == null )
					{
						filteredResult = validRows;
					}
					else
					{
						filteredResult.retainAll( validRows );
					}
				}
			}
			
			// With no formula filters, the intersected rows are applied directly.
			if ( selectorFiltersOnFormulaWithAggr.isEmpty( ) )
			{
				cb.applyFilter( filteredResult );
			}
			else
			{
				// No pattern here spans all group columns, so a grouping over all X then Y
				// columns, with no aggregations, is built to evaluate the formula filters.
				if ( detailMostGroupedDataSet == null )
				{
					IColumnMeta[] groupKeyColumns = new IColumnMeta[mdQuery.getXEdge( )
							.getGroupColumns( )
							.size( ) + mdQuery.getYEdge( )
							.getGroupColumns( )
							.size( )];
					int i = 0;
					for ( IColumnMeta column : mdQuery.getXEdge( )
							.getGroupColumns( ) )
					{
						groupKeyColumns[i++] = column;
					}
					for ( IColumnMeta column : mdQuery.getYEdge( )
							.getGroupColumns( ) )
					{
						groupKeyColumns[i++] = column;
					}

					SortedDataSet sorted = new SortedDataSet( mdQuery,
							cb,
							groupKeyColumns,
							null );
					detailMostGroupedDataSet = useGroupedSortedDataSet
							? new GroupedSortedDataSet( mdQuery, sorted, groupKeyColumns,
									new ArrayList<IAggregationDefinition>( ),
									(LinkedDataModelQueryContext)mdQuery.getContext() )
							: new GroupedDataSet( sorted,
									groupKeyColumns,
									new ArrayList<IAggregationDefinition>( ),
									(LinkedDataModelQueryContext)mdQuery.getContext() );
					xPriority = true;
				}
				
				// The base columns of the formula filters are evaluated as output columns into
				// valueCursor, so the filter can read their values per group.
				Set<IColumnMeta> filterBaseColumns = new HashSet<IColumnMeta>( );
				for ( FormulaWithAggregationFilterDefinition selector : selectorFiltersOnFormulaWithAggr )
				{
					filterBaseColumns.add( selector.getBaseColumn( ) );
				}
				
				populateOutputColumns( mdQuery,
						new ArrayList<IColumnMeta>( filterBaseColumns ),
						valueCursor,
						detailMostGroupedDataSet,
						xPriority );
				IntSet validRows = detailMostGroupedDataSet.filter( valueCursor,
						new ArrayList<IAggregationFilterDefinition>( ),
						selectorFiltersOnFormulaWithAggr,
						xPriority );
				if ( filteredResult == null )
				{
					filteredResult = validRows;
				}
				else
				{
					filteredResult.retainAll( validRows );
				}

				cb.applyFilter( filteredResult );
			}
		}
	}

	/**
	 * Does nothing unless some aggregation has a time function; otherwise runs the calculator over
	 * the given aggregations and valueCursor.
	 */
	private void calculateTimeFunction( List<IAggregationDefinition> aggregations,
			AggrValueCursor valueCursor ) throws LinkedDataModelException
	{
		boolean existTimeFunctions = false;
		for ( IAggregationDefinition aggr : aggregations )
		{
			if ( aggr.getTimeFunction( ) != null )
			{
				existTimeFunctions = true;
				break;
			}
		}
		if ( !existTimeFunctions )
			return;

		TimeFunctionCalculator timeCalculator = new TimeFunctionCalculator( aggregations, valueCursor );
		timeCalculator.execute( );
	}

	/**
	 * Orders an axis's ecode tuples. The sort list is empty only for an empty column list, and
	 * then tuples sort by ecode, element by element. Otherwise each sort gets a value getter:
	 * aggregation sorts read the aggregation by name from aggrValueCursor,
	 * formula-with-aggregation sorts read by the base column's name, and other sorts read the
	 * group key. Every getter is loaded with every tuple before EdgeSorter orders the list using
	 * the ascending flags.
	 */
	private List<int[]> sortEdge( AggrValueCursor aggrValueCursor,
			Map<IColumnMeta, List<ISortDefinition>> groupToSortMap,
			List<IColumnMeta> xGroupColumns, List<int[]> ecodes) throws LinkedDataModelException 
	{
		List<ISortDefinition> sortDefns = getGroupSortDefinition( xGroupColumns,
				groupToSortMap,
				true );
		if ( sortDefns.isEmpty( ) )
		{
			return sortIntArray( ecodes );
		}

		sortDefns = getGroupSortDefinition( xGroupColumns, groupToSortMap, true );
		ISortValueGetter sortValueGetter[] = new ISortValueGetter[sortDefns.size()];
		boolean[] asc = new boolean[sortDefns.size()];

		for ( int i = 0; i < sortDefns.size( ); i++ )
		{
			ISortDefinition sort = sortDefns.get( i );
			asc[i] = sort.isAsc( );
			if ( sort instanceof AggregationSortDefinition )
			{
				sortValueGetter[i] = new AggregationKeySortValueGetter(
						( (AggregationSortDefinition) sort ).getAggregationDefinition( )
								.getName( ),
						(SortDefinitionWithAxisQualifier) sort,
						aggrValueCursor,
						xGroupColumns );
			}
			else if ( sort instanceof FormulaWithAggregationSortDefinition )
			{
				sortValueGetter[i] = new AggregationKeySortValueGetter(
						( (FormulaWithAggregationSortDefinition) sort ).getBaseColumn( )
								.getName( ),
						(SortDefinitionWithAxisQualifier) sort,
						aggrValueCursor,
						xGroupColumns );
			}
			else
			{
				sortValueGetter[i] = new GroupKeySortValueGetter( sort,
						xGroupColumns );
			}
		}
		
		// Load the value
		for ( int i = 0; i < ecodes.size( ); i++ )
		{
			for ( int j = 0; j < sortValueGetter.length; j++ )
			{
				sortValueGetter[j].add( ecodes.get( i ) );
			}
		}

		EdgeSorter edgeSorter = new EdgeSorter( sortValueGetter, asc );
		ecodes = edgeSorter.sort( ecodes );
		return ecodes;
	}
	
	/**
	 * for grouped MD query. To guarantee the output is sorted, we use below rule,
	 * Use all sortDefinitions associated with all columns on grouping key. If there is grouped key not covered by sortDefinition,
	 * do the auto sorting from left to right.
	 * 
	 * @throws LinkedDataModelException 
	 */
	private List<ISortDefinition> getGroupSortDefinition( List<IColumnMeta> groupColumns, 
			Map<IColumnMeta, List<ISortDefinition>> groupToSortMap, boolean notBreakHierarchy ) throws LinkedDataModelException
	{
		List<ISortDefinition> result = new ArrayList<ISortDefinition>( );
		for ( int i = 0; i < groupColumns.size( ); i++ )
		{
			// Drill formula columns are looked up by their base column, but the default sorts
			// added below use the column as it stands in the list.
			IColumnMeta effectiveColumn = groupColumns.get( i );
			if ( effectiveColumn.getDecorateType( ) == ColumnDecorator.FORMULA )
			{
				IFormula formula = ( (ColumnMeta) effectiveColumn ).getFormula( );
				if ( formula instanceof DrillNodeFormula )
				{
					effectiveColumn = ( (DrillNodeFormula) formula ).getBase( );
				}
			}

			List<ISortDefinition> sorts = groupToSortMap.get( effectiveColumn );
			
			if (sorts != null && sorts.size( ) > 0)
			{
				result.addAll( sorts );
				// When every sort on a column is an aggregation sort, an ascending sort on the
				// group column follows them to order ties. Example: X columns [Region, Product]
				// with a descending SUM sort on Product give [Region asc, SUM desc, Product asc].
				boolean shouldAddGroupKey = true;
				for (ISortDefinition sort : sorts )
				{
					if (!(sort instanceof AggregationSortDefinition) )
					{
						shouldAddGroupKey = false;
						break;
					}
				}
				
				if (shouldAddGroupKey)
				{
					result.add(new SortDefinition(groupColumns.get( i ), true ) );
				}
			}
			else
			{
				// With notBreakHierarchy false, a column with no sorts adds nothing.
				if ( notBreakHierarchy )
				{
					result.add( new SortDefinition( groupColumns.get( i ), true ) );
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the joined row source from the query links with the given selector filters. Its sort
	 * columns are both axes' group columns plus the columns returned for the aggregations; the set
	 * merges duplicates.
	 */
	private IFlatDataSetIterator createJoinNode( IMultiDimensionalQuery mdQuery, List<ISelectorFilterDefinition> selectorFilters ) throws LinkedDataModelException 
	{
		Set<IColumnMeta> sortColumns = new HashSet<IColumnMeta>( );
		sortColumns.addAll( mdQuery.getXEdge( ).getGroupColumns( ) );
		sortColumns.addAll( mdQuery.getYEdge( ).getGroupColumns( ) );
		sortColumns.addAll( populateMustIncludedColumnFromAggrFilter( mdQuery.getAggregations( ) ) );
		IFlatDataSetIterator node = JoinNodePopulator.populateJoinNode( mdQuery.getLinks( ),
				selectorFilters, sortColumns, getColumnsUsedInQuery( mdQuery ), true );
		return node;
	}
	
	/**
	 * Covers the query aggregations for the final result, so a pattern spanning every group column
	 * is guaranteed.
	 */
	private static void findAllPossibleGroupColumnPattern( IMultiDimensionalQuery mdQuery, 
			Map<GroupColumnPattern, List<IAggregationDefinition>> group2AggrMap ) throws LinkedDataModelException
	{
		List<IAggregationDefinition> usedAggregation = mdQuery.getAggregations( );
		int xGroupSize = mdQuery.getXEdge( ).getGroupColumns( ).size( );
		int yGroupSize = mdQuery.getYEdge( ).getGroupColumns( ).size( );
		findAllPossibleGroupColumnPattern( group2AggrMap, usedAggregation, xGroupSize, yGroupSize, true );
	}
	
	/**
	 * Picks group column patterns that cover all given aggregations; for the final
	 * result a pattern spanning all group columns is also ensured.
	 */
	private static void findAllPossibleGroupColumnPattern( 
			Map<GroupColumnPattern, List<IAggregationDefinition>> group2AggrMap, 
			List<IAggregationDefinition> usedAggregation, int xGroupSize, int yGroupSize, boolean forFinalResult ) throws LinkedDataModelException
	{
		// Maps each candidate pattern to every aggregation it can compute.
		Map<GroupColumnPattern, List<IAggregationDefinition>> groupColumnToAggrMap = new HashMap<GroupColumnPattern, List<IAggregationDefinition>>( );
		for ( IAggregationDefinition aggr : usedAggregation )
		{
			Set<GroupColumnPattern> candidate = findPossibleGroupColumnPattern( xGroupSize, yGroupSize, aggr );
			for ( GroupColumnPattern pattern : candidate )
			{
				if ( !groupColumnToAggrMap.containsKey( pattern ) )
				{
					groupColumnToAggrMap.put( pattern, new ArrayList<IAggregationDefinition>( ) );
				}
				groupColumnToAggrMap.get( pattern ).add( aggr );
			}
		}

		// Greedy cover: each round takes the pattern serving the most uncovered aggregations,
		// strips those aggregations from the other candidates and drops candidates left empty. The
		// loop stops once every aggregation is covered. It fails if the candidates run out first,
		// naming a nested aggregation when one is still left.
		List<Entry<GroupColumnPattern, List<IAggregationDefinition>>> candidate = new ArrayList<Entry<GroupColumnPattern, List<IAggregationDefinition>>>( );
		candidate.addAll( groupColumnToAggrMap.entrySet( ) );
		List<IAggregationDefinition> nonNested = new ArrayList<IAggregationDefinition>( );
		List<IAggregationDefinition> nested = new ArrayList<IAggregationDefinition>( );
		for ( IAggregationDefinition aggr : usedAggregation )
		{
			if ( aggr.getTargetAggregation( ) == null )
			{
				nonNested.add( aggr );
			}
			else
			{
				nested.add( aggr );
			}
		}

		while ( true )
		{
			if ( !nonNested.isEmpty( ) || !nested.isEmpty( ) )
			{
				if ( candidate.isEmpty( ) )
				{
					// Exception. All nested aggregation should be added to the selected pattern.
					if ( !nested.isEmpty( ) )
						throw new LinkedDataModelException(
								ErrorCode.InvalidNestedAggregation,
								nested.get( 0 ).getName( ) );
					throw new LinkedDataModelException(ErrorCode.IncorrectStatus);
				}

				// Collections.sort is stable, so ties keep their earlier order, which comes from
				// HashMap iteration.
				sortGroupColumnPatternToAggrList( candidate );
				Entry<GroupColumnPattern, List<IAggregationDefinition>> entry = candidate.get( 0 );

				nonNested.removeAll( entry.getValue( ) );
				nested.removeAll( entry.getValue( ) );
				group2AggrMap.put( entry.getKey( ), entry.getValue( ) );

				// candidate becomes a view of the rest of the list, so the removals below act on
				// that view.
				candidate = candidate.subList( 1, candidate.size( ) );
				List<Entry<GroupColumnPattern, List<IAggregationDefinition>>> emptyOnes = new ArrayList<Entry<GroupColumnPattern, List<IAggregationDefinition>>>( );
				for ( Entry<GroupColumnPattern, List<IAggregationDefinition>> entry1 : candidate )
				{
					entry1.getValue( ).removeAll( entry.getValue( ) );
					if ( entry1.getValue( ).isEmpty( ) )
						emptyOnes.add( entry1 );
				}
				candidate.removeAll( emptyOnes );
				// Moves the base aggregations of the chosen pattern's nested aggregations into the
				// chosen pattern.
				addDependedNonNestedAggregation( group2AggrMap, entry );
			}
			else
			{
				// For the final result, an existing pattern with all X and Y columns ends the
				// search. Otherwise two candidates are weighed: the one with all X columns and the
				// most Y columns, and the one with all Y columns and the most X columns. The
				// heavier one is widened to the full pattern and keeps its aggregations. Example:
				// sizes 2 and 2, with (2,1, X first) holding 3 aggregations and (1,2, X first)
				// holding 5, give weights 3003 and -1, so (2,1) becomes (2,2).
				if ( forFinalResult )
				{
					GroupColumnPattern xPattern = null;
					GroupColumnPattern yPattern = null;
					
					for ( GroupColumnPattern pattern : group2AggrMap.keySet( ) )
					{
						if ( pattern.x == xGroupSize && pattern.y == yGroupSize )
						{
							// If there already is a pattern contains all columns,
							// go with it.
							return;
						}
						if ( pattern.x == xGroupSize && ( xPattern == null || xPattern.y < pattern.y ) )
						{
							xPattern = pattern;
						}
						if ( pattern.y == yGroupSize && ( yPattern == null || yPattern.x < pattern.x ) )
						{
							yPattern = pattern;
						}
					}
					int xTotal = adjustTotalWeight( xPattern, group2AggrMap, xGroupSize, yGroupSize );
					int yTotal = adjustTotalWeight( yPattern, group2AggrMap, xGroupSize, yGroupSize );

					if (xTotal > yTotal)
					{
						// Place result to X
						group2AggrMap.put( new GroupColumnPattern( xGroupSize,
								yGroupSize,
								xPattern.xFirst ),
								group2AggrMap.remove( xPattern ) );

					}
					else if ( yTotal > xTotal )
					{
						// Place result to Y
						group2AggrMap.put( new GroupColumnPattern( xGroupSize,
								yGroupSize,
								yPattern.xFirst ),
								group2AggrMap.remove( yPattern ) );
					}
					else if ( xTotal == -1 )
					{
						// Add a so-called nop group
						group2AggrMap.put( new GroupColumnPattern( xGroupSize, yGroupSize, false ),
								new ArrayList<IAggregationDefinition>( ) );
					}
					else
					{
						// Equal weights above -1: the X candidate is widened with X-first order.
						group2AggrMap.put( new GroupColumnPattern( xGroupSize,
								yGroupSize,
								true ), group2AggrMap.remove( xPattern ) );
					}
				}
				return;
			}
		}
	}
	
	// Weight of a pattern: its column count first, then its aggregation count; -1 if unusable
	private static int adjustTotalWeight( GroupColumnPattern pattern, 
			Map<GroupColumnPattern, List<IAggregationDefinition>> group2AggrMap,
			int xGroupSize, int yGroupSize )
	{
		int result = pattern != null ? ( pattern.x + pattern.y ) * 1000
				+ group2AggrMap.get( pattern ).size( )
				: -1;
		if ( result == -1 )
			return result;
		// The leading axis must already be complete, so the pattern's key list is a leading run of
		// the widened full key list. Example: a Y-first (2,1) pattern with two Y columns has keys
		// [Y1, X1, X2], which do not start [Y1, Y2, X1, X2], so it gets -1; a complete (2,1) with
		// 4 aggregations weighs 3004.
		if ( pattern.xFirst )
		{
			if ( pattern.x != xGroupSize ) 
			{
				result = -1;
			}
		}
		else
		{
			if ( pattern.y != yGroupSize )
			{
				result = -1;
			}
		}
	
		return result;
	}
	
	/**
	 * Each nested aggregation must share a pattern with the non-nested aggregation at the end of
	 * its target chain. The roots of the chosen pattern's aggregations are removed from every
	 * listed pattern, this one included, unless that list has its own nested aggregation with the
	 * same root. They are then appended once to the chosen pattern. Example: if the chosen pattern
	 * holds N, targeting A, and another pattern holds A alone, A leaves that pattern and is added
	 * here.
	 */
	private static void addDependedNonNestedAggregation( 
			Map<GroupColumnPattern, List<IAggregationDefinition>> group2AggrMap, 
			Entry<GroupColumnPattern, List<IAggregationDefinition>> entry )
	{
		Set<IAggregationDefinition> toBeAddedNonNested = new HashSet<IAggregationDefinition>( );
		for ( IAggregationDefinition aggr : entry.getValue( ) )
		{
			while ( aggr.getTargetAggregation( ) != null )
			{
				aggr = aggr.getTargetAggregation( );
			}
			toBeAddedNonNested.add( aggr );
		}
		
		for ( List<IAggregationDefinition> aggrDefns : group2AggrMap.values( ) )
		{
			List<IAggregationDefinition> isTargetOfNestedAggregation = new ArrayList<IAggregationDefinition>( );
			for ( IAggregationDefinition aggrDefn : aggrDefns )
			{
				if ( aggrDefn.getTargetAggregation( ) != null )
				{
					while ( aggrDefn.getTargetAggregation( ) != null )
					{
						aggrDefn = aggrDefn.getTargetAggregation( );
					}
					isTargetOfNestedAggregation.add( aggrDefn );
				}
			}

			List<IAggregationDefinition> temp = new ArrayList<IAggregationDefinition>( );
			temp.addAll( toBeAddedNonNested );
			temp.removeAll( isTargetOfNestedAggregation );
			aggrDefns.removeAll( temp );
		}
		toBeAddedNonNested.removeAll( entry.getValue( ) );
		
		group2AggrMap.put( entry.getKey( ), entry.getValue( ) );
		group2AggrMap.get( entry.getKey( ) ).addAll( toBeAddedNonNested );
	}
	
	/**
	 * Orders the candidates with the most aggregations first.
	 */
	private static void sortGroupColumnPatternToAggrList( final List<Entry<GroupColumnPattern, List<IAggregationDefinition>>> candidate )
	{
		Collections.sort( candidate, new Comparator<Entry<GroupColumnPattern, List<IAggregationDefinition>>>( ) {
			public int compare( Entry<GroupColumnPattern, List<IAggregationDefinition>> o1,
					Entry<GroupColumnPattern, List<IAggregationDefinition>> o2 )
			{
				return o2.getValue( ).size( ) - o1.getValue( ).size( );
			}
		} );
	}
	
	/**
	 * A nested aggregation keeps only the patterns that suit both itself and, recursively, its
	 * target chain. If none remain and its levels are below the maximum on both axes, the full
	 * pattern is offered, X first when its X level is at least its Y level.
	 */
	private static Set<GroupColumnPattern> findPossibleGroupColumnPattern( int maxX, int maxY, IAggregationDefinition aggr )
	{
		Set<GroupColumnPattern> candidate = getPossibleGroupPatternForNonNestedAggr( maxX, maxY, aggr );
		if ( aggr.getTargetAggregation( ) == null )
			return candidate;
			
		Set<GroupColumnPattern> candidate1 = findPossibleGroupColumnPattern( maxX,
				maxY,
					aggr.getTargetAggregation( ) );
			candidate.retainAll( candidate1 );
			if ( candidate.size( ) == 0
					&& aggr.getXGroupLevel( ) < maxX
					&& aggr.getYGroupLevel( ) < maxY )
			{
			GroupColumnPattern pattern = null;
			if ( aggr.getXGroupLevel( ) >= aggr.getYGroupLevel( ) )
			{
				pattern = new GroupColumnPattern( maxX, maxY, true );
			}
			else
			{
				pattern = new GroupColumnPattern( maxX, maxY, false );
			}
			candidate.add( pattern );
		}
		
		return candidate;
	}
	
	/**
	 * Sorts the tuples in place by the first differing ecode, comparing over the first tuple's
	 * length; for example [1,4] comes before [2,0], and [2,0] before [2,3].
	 */
	private static List<int[]> sortIntArray( List<int[]> xEcodes )
	{
		Collections.sort( xEcodes, new Comparator<int[]>( ) {
			public int compare( int[] first, int[] second )
			{
				for (int i = 0; i < first.length; i++)
				{
					int result = first[i] - second[i];
					if (result != 0)
						return result;
				}
				return 0;
			}
		} );
		return xEcodes;
	}
	
	/**
	 * Lists the patterns whose sorted key starts with the aggregation's own key columns. With X
	 * first, X stays at the aggregation's X level unless its Y level is 0, in which case any X
	 * count up to maxX fits, and Y may grow up to maxY; Y first mirrors this. Example: maxX 2,
	 * maxY 2 and levels (1,0) give X-first (1,0) through (2,2), and Y-first (1,0) and (2,0).
	 */
	private static Set<GroupColumnPattern> getPossibleGroupPatternForNonNestedAggr( int maxX, int maxY, IAggregationDefinition aggr )
	{
		Set<GroupColumnPattern> candidate = new HashSet<GroupColumnPattern>( );
		candidate.add( new GroupColumnPattern( aggr.getXGroupLevel( ), aggr.getYGroupLevel( ), true ) );
		
		List<Integer> validXGroups = new ArrayList<Integer>( );
		if ( aggr.getYGroupLevel( ) == 0 )
		{
			for ( int i = aggr.getXGroupLevel( ); i <= maxX; i++ )
			{
				validXGroups.add( i );
			}
		}
		else
		{
			validXGroups.add( aggr.getXGroupLevel( ) );
		}
		for ( int j = 0; j < validXGroups.size( ); j++ )
		{
			for ( int i = aggr.getYGroupLevel( ); i <= maxY; i++ )
			{
				candidate.add( new GroupColumnPattern( validXGroups.get( j ),
						i,
						true ) );
			}
		}

			List<Integer> validYGroups = new ArrayList<Integer>( );
			if ( aggr.getXGroupLevel( ) == 0 )
			{
				for ( int i = aggr.getYGroupLevel( ); i <= maxY; i++ )
				{
					validYGroups.add( i );
				}
			}
			else
			{
				validYGroups.add( aggr.getYGroupLevel( ) );
			}
			
		candidate.add( new GroupColumnPattern( aggr.getXGroupLevel( ), aggr.getYGroupLevel( ), false ) );
			for (int j = 0; j < validYGroups.size( ); j++)
			{
				for ( int i = aggr.getXGroupLevel( ); i <= maxX; i++ )
				{
					candidate.add( new GroupColumnPattern( i,
							validYGroups.get( j ),
							false ) );
				}
			}
		return candidate;
	}
	
	/**
	 * Holds each axis's drill filter at the requested priority; a field stays null when that axis
	 * has none at it.
	 */
	private static class DrillFilters
	{
		IDrillFilterDefinition x;
		IDrillFilterDefinition y;
	}
	
	/**
	 * pattern stands for the range of ecodes that do the grouping on
	 * 
	 */
	private static class GroupColumnPattern
	{
		/**
		 * Number of leading X group columns in the key.
		 */
		private int x;

		/**
		 * Number of leading Y group columns in the key.
		 */
		private int y;

		/**
		 * Whether the X columns come before the Y columns in the key order.
		 */
		private boolean xFirst;

		public GroupColumnPattern( int x, int y, boolean xFirst )
		{
			this.x = x;
			this.y = y;
			this.xFirst = xFirst;
		}

		/**
		 * Example: (2,1) gives 201 with X first and -201 with Y first.
		 */
		@Override
		public int hashCode( )
		{
			return ( x * 100 + y ) * ( xFirst ? 1 : -1 );
		}

		/**
		 * Compares only the X and Y counts and ignores the order flag.
		 */
		@Override
		public boolean equals( Object other )
		{
			if ( other == null || !( other instanceof GroupColumnPattern ) )
				return false;

			return x == ( (GroupColumnPattern) other ).x
					&& y == ( (GroupColumnPattern) other ).y;
		}

		public int size( )
		{
			return x + y;
		}
		
		/**
		 * Example: X columns [A,B,C], Y columns [P,Q] and a Y-first (2,1) pattern give [P,A,B].
		 * The counts must not exceed the list sizes, or subList throws.
		 */
		public List<IColumnMeta> getColumns( List<IColumnMeta> xColumns, 
				List<IColumnMeta> yColumns )
		{
			List<IColumnMeta> x = xColumns.subList( 0, this.x );
			List<IColumnMeta> y = yColumns.subList( 0, this.y );
			List<IColumnMeta> result = new ArrayList<IColumnMeta>( );
			if ( xFirst )
			{
				result.addAll( x );
				result.addAll( y );
			}
			else
			{
				result.addAll( y );
				result.addAll( x );
			}
			return result;
		}
	}
}
