/*
 * Builds a join-node pipeline that reads rows across several linked data sets, starting from a
 * list of links, a set of filter definitions and the columns a query needs. The public entry
 * points group the filters by target column into a shared map, choose and order the needed links,
 * and then either walk the links one by one, stacking join and projection nodes, or hand them to a
 * merge join first. While the node grows, formula key columns are added once every data set a
 * formula refers to is present, and filters whose data set has become reachable are attached as
 * projection columns. Every helper removes the filter entries it consumes from the shared map, and
 * an empty intermediate node clears the map. The result is projected to the must-include columns,
 * or wrapped in an EmptyJoinNode when no rows remain.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException.ErrorCode;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.FlatDataSetProjecionUtil;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.ISequencialAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.Link;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaDataSetForSortAndFilter;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaDataSetJoinKeyColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.join.merge.MergeJoinPopulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Populate a JoinNode from a list of Link.
 */
public class JoinNodePopulator
{
	/**
	 * Populate join node from a flat iterator and additional filters. All needed
	 * filters must be included.
	 * 
	 * @param baseIterator
	 * @param mustIncludedColumn
	 * @param filters
	 * @return
	 * @throws LinkedDataModelException
	 */
	public static IFlatDataSetIterator populateJoinNode( IFlatDataSetIterator baseIterator,
			Set<IColumnMeta> mustIncludedColumn, Collection<ISelectorFilterDefinition> filters )
			throws LinkedDataModelException
	{
		// Groups the filters by target column: filterColumns holds each distinct target, and
		// columnToFilter maps each target to all of its filters, so two filters on one column end
		// up in one set.
		Set<IColumnMeta> filterColumns = new HashSet<IColumnMeta>( );
		Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter = new HashMap<IColumnMeta, Set<ISelectorFilterDefinition>>( );
		for ( ISelectorFilterDefinition filter : filters )
		{
			filterColumns.add( filter.getTargetColumn( ) );
			// The set for a column is created on its first filter and reused for later filters on
			// the same column.
			if ( !columnToFilter.containsKey( filter.getTargetColumn( ) ) )
				columnToFilter.put( filter.getTargetColumn( ),
						new HashSet<ISelectorFilterDefinition>( ) );
			columnToFilter.get( filter.getTargetColumn( ) ).add( filter );
		}

		// Only columns decorated as FORMULA in the must-include or filter columns yield formulas
		// here; PERSIST_FORMULA columns are not collected.
		Set<IFormula> needFormula = getFormulasInFilterAndSort( mustIncludedColumn,
				filterColumns );

		// Formulas go first, so the filters on formula columns are consumed by the formula key
		// column before the remaining filters are attached as projections.
		baseIterator = adjustNode4Formulas( baseIterator, needFormula,
				columnToFilter );

		// Any filter whose data set is still absent from the iterator stays in columnToFilter and
		// is not applied.
		baseIterator = applyFilterToPopulatedNode( baseIterator,
				columnToFilter );

		return baseIterator;
	}

	/**
	 * Populate join node from a base iterator by appending several links.
	 * 
	 * @param sorted
	 * @param allLinks
	 * @param neededColumn
	 * @return
	 * @throws LinkedDataModelException
	 */
	public static IFlatDataSetIterator populateJoinNode(
			IFlatDataSetIterator sorted, List<ILink> allLinks,
			Set<IColumnMeta> neededColumn ) throws LinkedDataModelException
	{
		// usedDataSet is what the needed columns require; alreadyIncluded is what the sorted
		// iterator already supplies.
		Set<IDataSet> usedDataSet = new HashSet<IDataSet>( );
		Set<IDataSet> alreadyIncluded = new HashSet<IDataSet>( );
		// Columns backed by FormulaDataSetForSortAndFilter, or with no data set, are left out of
		// both sets, so they never force extra links.
		for ( IColumn column : sorted.getColumns( ) )
		{
			if ( !( column.getDataSet( ) instanceof FormulaDataSetForSortAndFilter )
					&& column.getDataSet( ) != null )
			{
				alreadyIncluded.add( column.getDataSet( ) );
			}
		}

		for ( IColumnMeta column : neededColumn )
		{
			if ( !( column.getDataSet( ) instanceof FormulaDataSetForSortAndFilter )
					&& column.getDataSet( ) != null )
			{
				usedDataSet.add( column.getDataSet( ) );
			}
		}

		// When the iterator already covers every needed data set (or none is needed), it is
		// returned unchanged and no link is walked.
		if ( alreadyIncluded.containsAll( usedDataSet ) )
			return sorted;
		// Both paths come from the same link list, so removeAll leaves only the links that reach
		// data sets not yet joined.
		List<ILink> linksAlreadyUsed = LinkPathFinder.getLinkPath(
				alreadyIncluded, allLinks );
		List<ILink> linksActualNeeded = LinkPathFinder.getLinkPath( usedDataSet,
				allLinks );

		linksActualNeeded.removeAll( linksAlreadyUsed );

		// Orders the new links so that each touches a data set reached by an earlier one;
		// alreadyIncluded is extended in place while doing so.
		List<ILink> remainingLinks = populateExistingLinkWithRemaining(
				alreadyIncluded, linksAlreadyUsed, linksActualNeeded );

		if ( remainingLinks.isEmpty( ) )
			return sorted;
		// Wraps the sorted iterator as a join node whose join column is its last column; because a
		// starting node is given, the link walk is used and no merge join is tried, and with
		// optimizeLinkPath false the links keep the order just computed.
		return populateJoinNode( 
				new FlatDataSetJoinNodeWrapper( sorted ),
				remainingLinks,
				new ArrayList<ISelectorFilterDefinition>( ),
				new HashSet<IColumnMeta>( ), 
				neededColumn,
				false, 
				false,
				null );

	}

	/**
	 * Populate a join node with link information. For final result the group by
	 * columns and sort columns are projected to output result.
	 * 
	 * @param allLinks
	 *            list of links between data sets.
	 * @param filters
	 *            filter to be included to result set
	 * @param mustIncludedColumn
	 *            those columns must be included to result.
	 * @param columns
	 * @return
	 * @throws LinkedDataModelException 
	 */
	public static IFlatDataSetIterator populateJoinNode(
			List<ILink> allLinks, Collection<ISelectorFilterDefinition> filters,
			Set<IColumnMeta> mustIncludedColumn, Set<IColumnMeta> columns, boolean isSummary ) throws LinkedDataModelException
	{
		// Starts with no upper node and with link-path optimization on, so the merge join may be
		// tried before the plain link walk.
		return JoinNodePopulator.populateJoinNode( null,
				allLinks, filters, mustIncludedColumn, columns, true, isSummary, null );
	}

	/**
	 * Populate a join node with link information. For final result the group by
	 * columns and sort columns are projected to output result. If starting is
	 * not null, namely there is upper layer join node, all start joining from
	 * starting. If you want to use link filtering optimization, set
	 * <code>optimizeLinkPath</code> to be <code>true</code>. For example:
	 * originally we have a <code>link1</code> and <code>link2</code>. After
	 * optimziation, the <code>link2</code> may be put in front of
	 * <code>link1</code>.
	 * 
	 * @param starting
	 *            the joinNode already populated.
	 * @param allLinks
	 *            list of links between data sets.
	 * @param filters
	 * @param mustIncludedColumn
	 * @param columns
	 * @param optimizeLinkPath
	 * @param mergeJoinOffsetHolder 
	 * @return
	 * @throws LinkedDataModelException
	 */
	public static IFlatDataSetIterator populateJoinNode( IJoinNode starting,
			List<ILink> allLinks, Collection<ISelectorFilterDefinition> filters,
			Set<IColumnMeta> mustIncludedColumn, Set<IColumnMeta> columns,
			boolean optimizeLinkPath, boolean isSummary, MergeJoinOffsetHolder mergeJoinOffsetHolder 
			) throws LinkedDataModelException
	{
		// Collects the data sets referenced by output and must-include columns; a formula column
		// without a data set contributes the data sets of its referred columns, recursively.
		HashSet<IDataSet> usedDataSet = new HashSet<IDataSet>( );
		for ( IColumnMeta column : columns )
		{
			addColumnToDataSet( usedDataSet, column );
		}
		for ( IColumnMeta column : mustIncludedColumn )
		{
			addColumnToDataSet( usedDataSet, column );
		}

		// Same grouping as in the flat-iterator overload; columnToFilter is the shared map
		// consumed by every later step.
		Set<IColumnMeta> filterColumns = new HashSet<IColumnMeta>( );
		Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter = new HashMap<IColumnMeta, Set<ISelectorFilterDefinition>>( );
		for ( ISelectorFilterDefinition filter : filters )
		{
			filterColumns.add( filter.getTargetColumn( ) );
			if ( !columnToFilter.containsKey( filter.getTargetColumn( ) ) )
				columnToFilter.put( filter.getTargetColumn( ),
						new HashSet<ISelectorFilterDefinition>( ) );
			columnToFilter.get( filter.getTargetColumn( ) ).add( filter );
		}

		// With optimization, only the links on the path connecting the used data sets are kept,
		// reoriented and reordered so that filtered data sets come first; otherwise all links are
		// copied into a new list.
		List<ILink> links = optimizeLinkPath
				? optimizeJoinPath( LinkPathFinder.getLinkPath( usedDataSet,
						allLinks ), filterColumns )
				: new ArrayList<ILink>( allLinks );

		IJoinNode node = starting;

		// No link means a single data set, so the node is built from one column of it.
		if ( links.isEmpty( ) )
		{
			// find a target column
			IColumnMeta columnInDataSet = findTargetColumnInDataSet( columnToFilter.keySet( ).iterator( ) );
			if ( columnInDataSet == null )
			{
				columnInDataSet = findTargetColumnInDataSet( mustIncludedColumn.iterator( ) );
			}
			if ( columnInDataSet == null )
			{
				columnInDataSet = findTargetColumnInDataSet( columns.iterator( ) );
			}
			if ( columnInDataSet == null )
			{
				// Raised only when none of the three groups has a column backed by a data set.
				throw new LinkedDataModelException(
						ErrorCode.NoColumnUsedInLinkedDataModelQuery );
			}
			// The filters on the chosen column are removed from the map and bound into the column
			// itself, so they are not applied a second time.
			node = new SingleColumnJoinNode(
					ColumnFactory.createRandomAccessColumn( columnInDataSet,
							columnToFilter.remove( columnInDataSet ) ) );
			Set<IFormula> neededFormulas = getFormulasInFilterAndSort( mustIncludedColumn,
					filterColumns );
			// Formula key columns come first, then filters on other columns of the same data set;
			// the emptiness checks in between clear all remaining filters once no row is left.
			node = (IJoinNode) adjustNode4Formulas( node, neededFormulas, columnToFilter );

			node = removeRemainingFiltersIfNodeIsEmpty( node, columnToFilter );
			node = (IJoinNode) applyFilterToPopulatedNode( node, columnToFilter );

			node = removeRemainingFiltersIfNodeIsEmpty( node, columnToFilter );

		}
		else
		{
			Set<IFormula> neededFormulas = getFormulasInFilterAndSort( mustIncludedColumn,
					filterColumns );

			
			// A node from an upper layer is always extended by the link walk; the merge join is
			// attempted only when starting fresh.
			if (node != null )
			{
				//There is one input.
				node = populateJoinNode(node, links, neededFormulas, columnToFilter);
			}
			else
			{
				// Returns null as soon as any link column is a formula, and in that case
				// columnToFilter is left untouched, so the link walk below still sees every
				// filter.
				IFlatDataSetIterator mergeJoinIterator = populateMergeJoinIterator(links, columnToFilter, mergeJoinOffsetHolder);
				if (mergeJoinIterator == null)
				{
					node = populateJoinNode(null, links, neededFormulas, columnToFilter);
				}
				else
				{
					// The merge join has already taken the filters on non-formula columns, so only
					// the formula filters remain; they are handed to the flat-iterator overload,
					// which recomputes the needed formulas itself.
					Set<ISelectorFilterDefinition> remainingFilter = new HashSet<ISelectorFilterDefinition>();
					for (Set<ISelectorFilterDefinition> filter : columnToFilter.values())
					{
						remainingFilter.addAll(filter);
					}
					// The wrapper turns the flat result into an IJoinNode whose join column is its
					// last column.
					node = new FlatDataSetJoinNodeWrapper(populateJoinNode(mergeJoinIterator, mustIncludedColumn, remainingFilter)) ;
				}
			}
		}

		

		// The wrapper's isEmpty always returns false, so this check replaces only results from the
		// link walk or the single-column branch.
		if (node.isEmpty())
		{
			// empty join node.
			return new EmptyJoinNode(node) ;
		}
		
		// Narrows the output to the must-include columns; the join node supplies every column it
		// gathered.
		IFlatDataSetIterator it = FlatDataSetProjecionUtil.project2LowerColumns( node, mustIncludedColumn.toArray( new IColumnMeta[ 0 ] ));
		return it;
		
		
	}
	
	/**
	 * Consumes the iterator to the end and prints each row as its index followed by each column's
	 * current value, with colons between them.
	 */
	public static void print(IFlatDataSetIterator it ) throws LinkedDataModelException
	{
		IColumn[] columns = it.getColumns();
		int i = 0;
		while (it.next())
		{
			System.out.print(i ++ + ":");
			for ( int j = 0 ; j < columns.length; j++)
				System.out.print(columns[j].getCurrentValue() + ":");
			System.out.println();
		}
	}

	/**
	 * Create an merge join iterator if suitable.
	 * @param links
	 * @param columnToFilter
	 * @param mergeJoinOffsetHolder
	 * @return null if can't create one.
	 * @throws LinkedDataModelException 
	 */
	private static IFlatDataSetIterator populateMergeJoinIterator(
			List<ILink> links,
			Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter,
			MergeJoinOffsetHolder mergeJoinOffsetHolder) throws LinkedDataModelException
	{
		
		// If there is formula column, don't use merge join.
		Map<IDataSet, IColumnMeta> dataSet2LowestUsedColumn = new HashMap<IDataSet, IColumnMeta>();
		// For each data set, keeps the link column with the greatest position; for example, link
		// columns at positions 1 and 3 of one data set leave position 3.
		for (ILink link : links)
		{
			IColumnMeta left = link.getLeft();	
			
			// A FORMULA or PERSIST_FORMULA column on either side returns null before any filter is
			// removed from the shared map.
			if ( left.getDecorateType( ) == ColumnDecorator.FORMULA
					|| left.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA )
			{
				return null;
			}		
			if ( dataSet2LowestUsedColumn.get( left.getDataSet( ) ) == null
					|| dataSet2LowestUsedColumn.get( left.getDataSet( ) )
							.getPosition( ) < left.getPosition( ) )
			{
				dataSet2LowestUsedColumn.put( left.getDataSet( ), left );
			}
			
			IColumnMeta right = link.getRight();
			if ( right.getDecorateType( ) == ColumnDecorator.FORMULA
					|| right.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA )
			{
				return null;
			}
			if ( dataSet2LowestUsedColumn.get( right.getDataSet( ) ) == null
					|| dataSet2LowestUsedColumn.get( right.getDataSet( ) )
							.getPosition( ) < right.getPosition( ) )
			{
				dataSet2LowestUsedColumn.put( right.getDataSet( ), right );
			}
		}

		// Filters on non-formula columns are taken over by the merge join, and their columns also
		// take part in the greatest-position tracking.
		Map<IColumnMeta, Set<ISelectorFilterDefinition>>filterable = new HashMap<IColumnMeta, Set<ISelectorFilterDefinition>>();
		for (IColumnMeta filterColumn : columnToFilter.keySet())
		{
			if ( filterColumn.getDecorateType( ) == ColumnDecorator.FORMULA
					|| filterColumn.getDecorateType( ) == ColumnDecorator.PERSIST_FORMULA )
			{
				continue;
			}
			filterable.put(filterColumn, columnToFilter.get(filterColumn));
			if ( dataSet2LowestUsedColumn.get( filterColumn.getDataSet( ) ) == null
					|| dataSet2LowestUsedColumn.get( filterColumn.getDataSet( ) )
							.getPosition( ) < filterColumn.getPosition( ) )
			{
				dataSet2LowestUsedColumn.put( filterColumn.getDataSet( ),
						filterColumn );
			}
		}
		
		// The handed-over filters leave the shared map only after the scan, so the keySet is not
		// changed while it is being iterated.
		for (IColumnMeta filterColumn : filterable.keySet() )
		{
			columnToFilter.remove(filterColumn);
		}
		
		// Yields one column per data set, each already carrying the filters that belong to that
		// data set.
		List<IColumn> filteredColumns = createFilteredColumn(dataSet2LowestUsedColumn, filterable);
		
		MergeJoinPopulator populator = new MergeJoinPopulator(filteredColumns, links);
		return populator.populateMergeJoin(mergeJoinOffsetHolder);
	}

	/**
	 * Create filters columns.
	 * @param dataSet2LowestUsedColumn
	 * @param filterable
	 * @return
	 * @throws LinkedDataModelException 
	 */
	private static List<IColumn> createFilteredColumn(
			Map<IDataSet, IColumnMeta> dataSet2LowestUsedColumn,
			Map<IColumnMeta, Set<ISelectorFilterDefinition>> filterable) throws LinkedDataModelException
	{
		List<IColumn> result = new ArrayList<IColumn>();
		
		// Per data set: with no filter, a plain sequential column of the tracked column; otherwise
		// a chain of the filtered columns ending at the tracked column.
		for (Map.Entry<IDataSet, IColumnMeta> entry : dataSet2LowestUsedColumn.entrySet())
		{
			IDataSet dataSet = entry.getKey();
			List<ISequencialAccessColumn> filteredColumns = new ArrayList<ISequencialAccessColumn>();
			boolean includeBase = false;
			// includeBase becomes true when the tracked column itself carries a filter, so it is
			// already in the chain and is not added twice.
			for (IColumnMeta meta : filterable.keySet())
			{
				if (dataSet.equals(meta.getDataSet()))
				{
					filteredColumns.add(ColumnFactory.createSequencialAccessColumn(meta, filterable.get(meta)));
				}
				if (meta.equals(entry.getValue()))
				{
					includeBase = true;
				}
			}
			// Orders the chain by ascending position; a failing position lookup makes the two
			// columns compare as equal.
			Collections.sort(filteredColumns, new Comparator<IColumn>(){

				public int compare( IColumn o1, IColumn o2 )
				{
					try
					{
						return o1.getPosition() - o2.getPosition();
					}
					catch ( Exception e )
					{
					}
					
					return 0;
				}});
			
			if (filteredColumns.isEmpty())
			{
				result.add(ColumnFactory.createSequencialAccessColumn(entry.getValue()));
			}
			else
			{
				// The tracked column has the greatest position among this data set's link and
				// filter columns, so appending it keeps the chain ascending.
				if (!includeBase )
					filteredColumns.add(ColumnFactory.createSequencialAccessColumn(entry.getValue()));
				// For example, filters at positions 2 and 5 with an unfiltered tracked column at 7
				// build the chain 2, 5, 7, and each added column projects from the node built
				// before it.
				IJoinNode start = new SingleColumnJoinNode(filteredColumns.get(0));
				for (int i = 1; i < filteredColumns.size(); i++)
				{
					start = new JoinNode2LowerColumnProjection(start, filteredColumns.get(i));
				}
				// Exposes the chain as one column that stands for its last member.
				result.add(new JoinNode2LastColumnWrapper(start));
			}
		}
		return result;

	}

	/**
	 * Presents a chained join node as a single column: metadata and current values come from the
	 * node's last column, while next advances the whole node, so the filters earlier in the chain
	 * take effect on each step.
	 */
	private static class JoinNode2LastColumnWrapper implements IColumn
	{

		private IColumn base;
		private IJoinNode node;
		public JoinNode2LastColumnWrapper(IJoinNode node) throws LinkedDataModelException
		{
			// The last column is fixed at construction; columns the node gains later are not
			// followed.
			this.base = node.getColumns( )[node.getColumns( ).length - 1];
			this.node = node;
		}
		
		public IDataSet getDataSet( ) throws LinkedDataModelException
		{
			return base.getDataSet( );
		}

		public String getName( ) throws LinkedDataModelException
		{
			return base.getName( );
		}

		public int getDataType( ) throws LinkedDataModelException
		{
			return base.getDataType( );
		}

		public int getPosition( ) throws LinkedDataModelException
		{
			return base.getPosition( );
		}

		public ColumnDecorator getDecorateType( )
				throws LinkedDataModelException
		{
			return base.getDecorateType( );
		}

		public String getQualifiedName( ) throws LinkedDataModelException
		{
			return base.getQualifiedName( );
		}

		public boolean next( ) throws LinkedDataModelException
		{
			return node.next( );
		}

		public int getCurrentECode( ) throws LinkedDataModelException
		{
			return base.getCurrentECode( );
		}

		public Object getCurrentValue( ) throws LinkedDataModelException
		{
			return base.getCurrentValue( );
		}

		public int getCurrentOffset( ) throws LinkedDataModelException
		{
			return base.getCurrentOffset( );
		}

		public boolean containsOffset( int ecode )
				throws LinkedDataModelException
		{
			// Offset lookup is not offered through this wrapper; any call throws.
			throw new UnsupportedOperationException() ;
		}

		public int getECodeAtOffset( int offset ) throws LinkedDataModelException
		{
			return base.getECodeAtOffset( offset );
		}

		public Object getValueAtEcode( int ecode ) throws LinkedDataModelException
		{
			return base.getValueAtEcode( ecode );
		}

		public Object getValueAtOffset( int offset ) throws LinkedDataModelException
		{
			return base.getValueAtOffset( offset );
		}

		public int getValueEcode( Object value ) throws LinkedDataModelException
		{
			return base.getValueEcode( value );
		}

		public boolean filtered( ) throws LinkedDataModelException
		{
			// Always reports filtered, whether or not any column in the chain carries a filter.
			return true;
		}

		public boolean isLeaf( ) throws LinkedDataModelException
		{
			return base.isLeaf( );
		}

		public int size( ) throws LinkedDataModelException
		{
			return base.size( );
		}

		public IColumnMeta getMeta( ) throws LinkedDataModelException
		{
			return base.getMeta( );
		}
	}

	/**
	 * Collects the formulas of FORMULA-decorated columns among the sort and filter columns; the
	 * cast assumes every such column is a ColumnMeta, and the result set holds each formula at
	 * most once.
	 */
	protected static Set<IFormula> getFormulasInFilterAndSort(Set<IColumnMeta> sortColumn,
			Set<IColumnMeta> filterColumns ) throws LinkedDataModelException
	{
		// get all formulas used in filter and sort.
		Set<IFormula> neededFormulas = new HashSet<IFormula>( );
		Set<IColumnMeta> filterAndSort = new HashSet<IColumnMeta>( );
		filterAndSort.addAll( sortColumn );
		filterAndSort.addAll( filterColumns );
		
		for ( IColumnMeta meta : filterAndSort )
		{
			if ( meta.getDecorateType( ) == ColumnDecorator.FORMULA )
			{
				IFormula formula = ( ( ColumnMeta ) meta ).getFormula( );
				neededFormulas.add( formula );
			}
		}
		return neededFormulas;
	}
	
	/**
	 * Returns the column with the lowest position among those that have a data set; on a tie the
	 * first one seen is kept, and null comes back when the iterator is empty or no column has a
	 * data set.
	 */
	protected static IColumnMeta findTargetColumnInDataSet(Iterator<IColumnMeta> it) throws LinkedDataModelException
	{
		IColumnMeta result = null;
		while ( it.hasNext() )
		{
			IColumnMeta meta = it.next();
			if (meta.getDataSet() == null)
			{
				continue;
			}
			if ( result == null )
				result = meta;
			else if ( result.getPosition( ) > meta.getPosition( ) )
				result = meta;
		}
		return result;
	}

	/**
	 * A column without a data set counts only if it is a formula, and then through its referred
	 * columns, recursively; any other column without a data set is ignored.
	 */
	protected static void addColumnToDataSet( Set<IDataSet> usedDataSet, IColumnMeta column )
			throws LinkedDataModelException
	{
		if (column.getDataSet() != null )
		{
			usedDataSet.add( column.getDataSet( ) );
		}
		else
		{
			if (column.getDecorateType() == ColumnDecorator.FORMULA)
			{
				IFormula formula = ((ColumnMeta)column).getFormula();
				for (IColumnMeta temp : formula.getReferredColumn())
				{
					addColumnToDataSet(usedDataSet, temp);
				}
			}
		}
	}

	/**
	 * The links may get re-organized in order to use filter.
	 * Links reaching the filtered data sets are put first, the other
	 * links follow.
	 * 
	 * @param links
	 * @param filterColumns 
	 * @return
	 * @throws LinkedDataModelException 
	 */
	private static List<ILink> optimizeJoinPath(List<ILink> links, Set<IColumnMeta> filterColumns) throws LinkedDataModelException
	{
		// First step, put smaller columns to left.
		for ( int i = 0; i < links.size( ); i++ )
		{
			// Orients each link so its left side has the shorter column data; for example, left
			// 1000 entries and right 50 are swapped into a new Link.
			IColumnMeta left = links.get( i ).getLeft( );
			IColumnMeta right = links.get( i ).getRight( );

			if ( getColumnSize( left ) > getColumnSize( right ) )
				links.set( i, new Link( right, left ) );
		}
		// second step: find a link containing filter.
		Set<IDataSet> filteredDataSet = new HashSet<IDataSet>();
		// Data sets touched by filters; filter columns without a data set are skipped.
		for (IColumnMeta column : filterColumns)
		{
			if (column.getDataSet() != null)
				filteredDataSet.add( column.getDataSet() );
		}
		// The path is taken from the already reoriented links, so prioritized links keep that
		// orientation unless the step below swaps them.
		List<ILink> prioritizedLinks = LinkPathFinder.getLinkPath( filteredDataSet, links ) ;
		// A single filtered data set yields no connecting path, so the first link touching that
		// data set is taken; the break right after the remove keeps the loop from continuing over
		// the changed list.
		if (prioritizedLinks.isEmpty() && filteredDataSet.size() == 1)
		{
			// Filters use only one data set, so no path was found; take the first link touching it.
			for ( ILink link : links )
			{
				if ( filteredDataSet.contains( link.getLeft( ).getDataSet( ) )
						|| filteredDataSet.contains( link.getRight( )
								.getDataSet( ) ) )
				{
					prioritizedLinks.add( link );
					links.remove( link );
					break;
				}
			}
		}
		

		// Turns a prioritized link around when its right column is itself a filter target and its
		// left data set is not filtered, so the filtered side becomes the starting column.
		for (int i = 0; i < prioritizedLinks.size(); i++)
		{
			ILink link = prioritizedLinks.get( i );
			if (!filteredDataSet.contains(link.getLeft( ).getDataSet( )) && filterColumns.contains(link.getRight( )))
				prioritizedLinks.set( i, new Link(link.getRight(), link.getLeft( ) ) );
		}
		
		links.removeAll(prioritizedLinks);
		
		// With no filtered link, the reoriented links are returned in their original order.
		if (prioritizedLinks.isEmpty())
			return links;
		
		// The links that follow are ordered so that each touches a data set reached by the
		// prioritized links or by an earlier link.
		prioritizedLinks.addAll(populateExistingLinkWithRemaining( new HashSet<IDataSet>(), prioritizedLinks, links ));
		return prioritizedLinks;
	}

	/**
	 * Seeds dataSets with both ends of every current link, then repeatedly moves the first
	 * remaining link that touches a reached data set into the result, adding both of its ends. For
	 * example, with A-B reached and remaining [C-D, B-C], B-C is taken first and then C-D. Both
	 * dataSets and remaining are changed in place, and remaining ends up empty.
	 */
	private static List<ILink> populateExistingLinkWithRemaining(
			Set<IDataSet> dataSets, List<ILink> currentHave,
			List<ILink> remaining ) throws LinkedDataModelException
	{
		List<ILink> result = new ArrayList<ILink>();
		for (ILink link : currentHave)
		{
			dataSets.add(link.getLeft().getDataSet());
			dataSets.add(link.getRight().getDataSet());
		}
		
		while (!remaining.isEmpty())
		{
			int i = 0;
			for (i = 0; i < remaining.size(); i++)
			{
				ILink temp = remaining.get(i);
				if (dataSets.contains(temp.getLeft().getDataSet()) || dataSets.contains(temp.getRight().getDataSet()))
				{
					dataSets.add(temp.getLeft().getDataSet());
					dataSets.add(temp.getRight().getDataSet());
					break;
				}
			}
			result.add(remaining.remove(i));
		}
		return result;
	}

	private static int getColumnSize( IColumnMeta meta )
			throws LinkedDataModelException
	{
		// Size is the length of the column's data array in its data set.
		return meta.getDataSet( ).getColumnData( meta.getPosition( ) ).length;
	}

	/**
	 * Walks the links in order. The first link with no node joins the left column to the right
	 * one; each later link must share a data set with the node built so far, moves within that
	 * data set to the link column and then joins to the other side. Filters on any column placed
	 * are removed from the map and attached to that column.
	 */
	private static IJoinNode populateJoinNode( IJoinNode startingNode,
			List<ILink> links,
			Set<IFormula> needFormulas,
			Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter )
			throws LinkedDataModelException
	{
		IJoinNode node = startingNode;
		// populate join node
		for ( int i = 0; i < links.size( ); i++ )
		{
			ILink link = links.get( i );
			IColumnMeta left = link.getLeft( );
			IColumnMeta right = link.getRight( );


			if ( node == null )
			{
				IRandomAccessColumn leftColumn = ColumnFactory.createRandomAccessColumn( left,
						columnToFilter.remove( left ) );
				IRandomAccessColumn rightColumn = ColumnFactory.createRandomAccessColumn( right,
						columnToFilter.remove( right ) );
				
				node = new SingleColumnJoinNode( leftColumn );
				node = removeRemainingFiltersIfNodeIsEmpty( node,
						columnToFilter );

				node = new JoinNode4NonUniqueColumn( node, rightColumn );				
				node = removeRemainingFiltersIfNodeIsEmpty( node,
						columnToFilter );
			}
			else
			{
				IColumnMeta nextJoinColumn = null, nextAdapterColumn = null;
				// The left side is tried first, so when both data sets are already in the node,
				// the right column becomes the new join column.
				IColumn columnInSameDataSet = getColumnInSameDataSet( node,
						left );
				if ( columnInSameDataSet != null )
				{
					nextAdapterColumn = left;
					nextJoinColumn = right;
				}
				else
				{
					columnInSameDataSet = getColumnInSameDataSet( node, right );
					if ( columnInSameDataSet != null )
					{
						nextAdapterColumn = right;
						nextJoinColumn = left;
					}
					else
					{
						// A link that shares no data set with the node cannot be joined, so the
						// link order must keep every link connected to an earlier one.
						throw new IllegalStateException( );
					}
				}

				// construct map adapter
				if ( columnInSameDataSet.getPosition( ) < nextAdapterColumn.getPosition( ) )
				{
					// The node's column sits at a lower position than the link column, so it moves
					// forward with a sequential-access column; for example, from position 2 to 5.
					node = new JoinNode2LowerColumnProjection( node,
							ColumnFactory.createSequencialAccessColumn( nextAdapterColumn,
									columnToFilter.remove( nextAdapterColumn ) ) );
					node = removeRemainingFiltersIfNodeIsEmpty( node,
							columnToFilter );
				}
				else if ( columnInSameDataSet.getPosition( ) >= nextAdapterColumn.getPosition( ) )
				{
					// At an equal or lower link position, a random-access column is used instead.
					node = new JoinNode2UpperColumnProjection( node,
							ColumnFactory.createRandomAccessColumn( nextAdapterColumn,
									columnToFilter.remove( nextAdapterColumn ) ) );
					node = removeRemainingFiltersIfNodeIsEmpty( node,
							columnToFilter );
				}

				// Joins the node's rows to the matching rows of the other data set through the new
				// join column.
				node = new JoinNode4NonUniqueColumn( node,
						ColumnFactory.createRandomAccessColumn( nextJoinColumn,
								columnToFilter.remove( nextJoinColumn ) ) );
				
				node = removeRemainingFiltersIfNodeIsEmpty( node,
						columnToFilter );
			}

			// After each link, formulas whose referred data sets are all present become key
			// columns, and then the filters on data sets now in the node are attached.
			node = (IJoinNode) adjustNode4Formulas( node, needFormulas, columnToFilter );

			node = removeRemainingFiltersIfNodeIsEmpty( node, columnToFilter );
			node = (IJoinNode) applyFilterToPopulatedNode( node, columnToFilter );

			node = removeRemainingFiltersIfNodeIsEmpty( node, columnToFilter );
		}
		return node;
	}

	/**
	 * Once a node has no rows, no filter can matter, so the shared map is cleared and the node is
	 * wrapped, which stops later steps from attaching filters.
	 */
	protected static IJoinNode removeRemainingFiltersIfNodeIsEmpty(
			IJoinNode node,
			Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter )
			throws LinkedDataModelException
	{
		if ( node.isEmpty( ) )
		{
			columnToFilter.clear( );
			node = new EmptyJoinNode( node );
		}
		return node;
	}

	private static IFlatDataSetIterator applyFilterToPopulatedNode( IFlatDataSetIterator node,
			Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter )
			throws LinkedDataModelException
	{
		// Records the greatest column position present for each data set in the node, and this
		// decides how each filter column is reached.
		Map<IDataSet, Integer> dataSets = new HashMap<IDataSet, Integer>( );
		for ( IColumn column : node.getColumns( ) )
		{
			if ( !dataSets.containsKey( column.getDataSet( ) ) )
				dataSets.put( column.getDataSet( ), column.getPosition( ) );
			else if ( dataSets.get( column.getDataSet( ) ) < column.getPosition( ) )
				dataSets.put( column.getDataSet( ), column.getPosition( ) );
		}
		
		Set<IColumnMeta> tobeRemoved = new HashSet<IColumnMeta>( ) ;

		// A filter column at or above that position is added with a sequential-access column and
		// raises the recorded position; one below it is added with a random-access column. For
		// example, with positions 1 and 4 present, a filter at 6 goes forward and records 6, and a
		// filter at 3 goes back.
		for ( Map.Entry<IColumnMeta, Set<ISelectorFilterDefinition>> entry : columnToFilter.entrySet( ) )
		{
			// Filters on data sets not yet in the node stay in the map for later links.
			if ( dataSets.containsKey( entry.getKey( ).getDataSet( ) ) )
			{
				tobeRemoved.add( entry.getKey( )) ;
				int position = dataSets.get( entry.getKey( ).getDataSet( ) );
				if ( entry.getKey( ).getPosition( ) >= position )
				{
					node = new JoinNode2LowerColumnProjection(
							node,
							ColumnFactory.createSequencialAccessColumn( entry.getKey( ),
									entry.getValue( ) ) );

					dataSets.put( entry.getKey( ).getDataSet( ),
							entry.getKey( ).getPosition( ) );
				}
				else if ( entry.getKey( ).getPosition( ) < position )
				{
					node = new JoinNode2UpperColumnProjection(
							node,
							ColumnFactory.createRandomAccessColumn( entry.getKey( ),
									entry.getValue( ) ) );
				}
			}
		}
		
		// Keys are removed only after the entrySet loop, so the map is not changed during
		// iteration.
		for (IColumnMeta key : tobeRemoved)
		{
			columnToFilter.remove(key);
		}
		return node;
	}

	/**
	 * Turns each needed formula whose referred data sets are all present in the node into a join
	 * key column, moving any filters on those formula columns into that key column. needFormulas
	 * and columnToFilter are both changed in place, so a formula is added only once across the
	 * whole link walk.
	 */
	private static IFlatDataSetIterator adjustNode4Formulas(
			IFlatDataSetIterator node,
			Set<IFormula> needFormulas,
			Map<IColumnMeta, Set<ISelectorFilterDefinition>> columnToFilter ) throws LinkedDataModelException
	{

		if ( needFormulas.isEmpty( ) )
			return node;

		Set<IDataSet> nodeDataSet = getNeededDataSet( node.getColumns( ) );

		List<IFormula> removed = new ArrayList<IFormula>( );
		for ( IFormula formula : needFormulas )
		{
			// Nested formulas are resolved down to the data sets of their referred columns.
			Set<IDataSet> formulaDataSet = getNeededDataSet( formula.getReferredColumn( )
					.toArray( new IColumnMeta[0] ) );
			if ( nodeDataSet.containsAll( formulaDataSet ) )
				removed.add( formula );
		}

		if ( removed.isEmpty( ) )
			return node;
		
		Set<IColumnMeta> filterToBeRemoved = new HashSet<IColumnMeta>( );
		Set<ISelectorFilterDefinition> filters = new HashSet<ISelectorFilterDefinition>( );
		// Only filters on formulas added in this call are taken; other formula filters wait for
		// later links.
		for ( Map.Entry<IColumnMeta, Set<ISelectorFilterDefinition>> entry : columnToFilter.entrySet( ) )
		{
			if ( entry.getKey( ).getDecorateType( ) == ColumnDecorator.FORMULA )
			{
				if ( removed.contains( ( ( ColumnMeta ) entry.getKey( ) ).getFormula( ) ) )
				{
					filters.addAll( entry.getValue( ) );
					filterToBeRemoved.add( entry.getKey( ) );
				}
			}
		}
		
		IFlatDataSetIterator joinNode = FormulaDataSetJoinKeyColumn.projectToLowersColumns( node, removed );
		// The key column takes its data type from the last column of the node as it was before
		// projection.
		FormulaDataSetJoinKeyColumn keyColumn = filters.isEmpty( )
				? new FormulaDataSetJoinKeyColumn( joinNode,
						node.getColumns( )[node.getColumns( ).length - 1].getDataType( ),
						removed )
				: new FormulaDataSetJoinKeyColumn( joinNode,
						node.getColumns( )[node.getColumns( ).length - 1].getDataType( ),
						removed, filters );
		
		
		// A flat result is wrapped, so the non-unique join always receives an IJoinNode.
		joinNode = new JoinNode4NonUniqueColumn( joinNode instanceof IJoinNode ? (IJoinNode)joinNode
				: new FlatDataSetJoinNodeWrapper( joinNode ), keyColumn );
		needFormulas.removeAll( removed );

		for ( IColumnMeta key : filterToBeRemoved )
		{
			columnToFilter.remove( key );
		}

		return joinNode;
	}

	/**
	 * Same resolution rule as addColumnToDataSet, but the data sets are returned instead of added
	 * to a caller's set.
	 */
	private static Set<IDataSet> getNeededDataSet( IColumnMeta[] columns ) throws LinkedDataModelException
	{
		Set<IDataSet> usedDataSet = new HashSet<IDataSet>( );
		for ( IColumnMeta column : columns )
		{
			if ( column.getDataSet( ) != null )
			{
				usedDataSet.add( column.getDataSet( ) );

			}
			else
			{
				if ( column.getDecorateType( ) == ColumnDecorator.FORMULA )
				{
					IFormula formula = ( ( ColumnMeta ) column ).getFormula( );
					
					usedDataSet.addAll( getNeededDataSet( formula.getReferredColumn()
							.toArray( new IColumnMeta[0] ) ) );
				}
			}

		}
		return usedDataSet;
	}

	/**
	 * Returns the first column, in node order, whose data set equals the target's data set, or
	 * null when there is none.
	 */
	private static IColumn getColumnInSameDataSet(
			IFlatDataSetIterator node, IColumnMeta target )
			throws LinkedDataModelException
	{
		IColumn[] columns = node.getColumns( );
		for ( IColumn column : columns )
		{
			if ( column.getDataSet( ).equals( target.getDataSet( ) ) )
				return column;
		}
		return null;
	}

	/**
	 * Adapts a flat iterator to IJoinNode by using its last column, as it stands at wrap time, for
	 * the join code and value; isEmpty is always false, whatever the source holds.
	 */
	private static class FlatDataSetJoinNodeWrapper implements IJoinNode
	{
		private IFlatDataSetIterator source;
		private IColumn joinColumn;
		
		public FlatDataSetJoinNodeWrapper(IFlatDataSetIterator flatDataSet) throws LinkedDataModelException
		{
			this.source = flatDataSet;
			this.joinColumn = source.getColumns()[source.getColumns().length - 1];
		}
			
		public boolean next( ) throws LinkedDataModelException
		{
			return source.next( );
		}

		public IColumn[] getColumns( ) throws LinkedDataModelException
		{
			return source.getColumns( );
		}

		public int getJoinECode( ) throws LinkedDataModelException
		{
			return joinColumn.getCurrentECode( );
		}

		public Object getJoinValue( ) throws LinkedDataModelException
		{
			return joinColumn.getCurrentValue( );
		}

		public boolean isEmpty( ) throws LinkedDataModelException
		{
			return false;
		}
	}
}
