/*
 * Runs the joins in list order, each merging the chain built so far with one more data set, and
 * caches the offset arrays for both sides of every join. A column whose data set was already
 * joined is read again through those cached arrays by MergeJoinColumnActualOffsetFetchUtil, which
 * shares the arrays and sees them fill in as the joins run. After the last join, each base
 * column's offsets are resolved to that join's rows and wrapped in an iterator, which is ordered
 * and handed to an offset holder when one is given.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.join.merge;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.impl.BaseColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.ColumnBufferDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.MergeJoinOffsetHolder;
import com.obvivio.birt.data.linkeddatamodel.impl.Sorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Runs a chain of merge joins over the base columns and produces an iterator
 * over the joined offset buffers.
 */
public class MergeJoinPopulator
{

	private static Logger logger = Logger.getLogger( MergeJoinPopulator.class.getName( ) );

	// DataSet from base column
	private List<IDataSet> baseDataSets;

	// cached offset arrays for later output
	private int[][] cachedBaseColumnOffset;

	/**
	 * Entry i, set for each join after the first, holds join i's left-side offsets, read as rows
	 * of join i-1's output; entry 0 stays null.
	 */
	private int[][] cachedOffsetForPreviousJoin;

	/**
	 * One direct-access column per slot, filled in the order data sets enter the join chain.
	 */
	private IDirectAccessColumn[] finalColumns;

	private MergeJoinColumnActualOffsetFetchUtil offsetFetcher;
	
	// This hash map is used to store the lowest column for each dataset in the
	// original base column
	private Map<IDataSet, IColumn> dataSet2LowestColumn;

	private List<ILink> joins;

	/**
	 * Base columns already taken by a join; a second use reads them through the cached offsets
	 * instead.
	 */
	private Set<IColumn> usedColumns;

	public MergeJoinPopulator( List<IColumn> baseColumns, List<ILink> joins ) throws LinkedDataModelException
	{
		this.cachedBaseColumnOffset = new int[baseColumns.size( )][];
		this.cachedOffsetForPreviousJoin = new int[baseColumns.size( )][];
		this.dataSet2LowestColumn = new HashMap<IDataSet, IColumn>( );
		this.joins = joins;

		this.offsetFetcher = new MergeJoinColumnActualOffsetFetchUtil( this.cachedBaseColumnOffset,
				this.cachedOffsetForPreviousJoin );

		for ( IColumn baseColumn : baseColumns )
		{
			// A later base column on the same data set replaces an earlier one here.
			this.dataSet2LowestColumn.put( baseColumn.getDataSet( ), baseColumn );
		}

		this.usedColumns = new HashSet<IColumn>( );
		this.baseDataSets = new ArrayList<IDataSet>( );
		this.finalColumns = new IDirectAccessColumn[this.cachedBaseColumnOffset.length];
	}

	public IFlatDataSetIterator populateMergeJoin( MergeJoinOffsetHolder offsetHolder ) throws LinkedDataModelException
	{		
		long start = System.currentTimeMillis( );
		for ( int i = 0, length = joins.size(); i < length; i++ )
		{
			ILink link = joins.get(i);
			IColumnMeta originalLeft = link.getLeft();
			IColumnMeta originalRight = link.getRight();

			// If the right side's data set is already in the chain, the sides are swapped so the
			// chained side ends up on the left and the new data set on the right.
			for (IColumn usedColumn : this.usedColumns)
			{
				if (originalRight.getDataSet().equals(usedColumn.getDataSet()))
				{
					IColumnMeta temp = originalLeft;
					originalLeft = originalRight;
					originalRight = temp;
					break;
				}
			}
			
			IColumn left = createJoinColumn(originalLeft, link);
			IColumn right = createJoinColumn(originalRight, link);
			
			// joinResult[0] and joinResult[1] are stored as the left and right offset arrays of
			// this join.
			int [][] joinResult = MergeJoinUtil.mergeJoin(left, right);	
			
			// The first join brings in two data sets, at slots 0 and 1; each later join i adds its
			// right data set at slot i+1, so there must be fewer joins than base columns.
			if (i == 0)
			{
				this.cachedBaseColumnOffset[0] = joinResult[0];
				this.finalColumns[0] = ColumnFactory.createDirectAccessColumn(this.dataSet2LowestColumn.get(left.getDataSet()).getMeta());
				this.baseDataSets.add( this.finalColumns[0].getDataSet( ) );

				this.cachedBaseColumnOffset[1] = joinResult[1];
				this.finalColumns[1] = ColumnFactory.createDirectAccessColumn(this.dataSet2LowestColumn.get(right.getDataSet()).getMeta());
				this.baseDataSets.add( this.finalColumns[1].getDataSet( ) );
			}
			else
			{
				this.cachedBaseColumnOffset[i + 1] = joinResult[1];
				this.finalColumns[i + 1] = ColumnFactory.createDirectAccessColumn(this.dataSet2LowestColumn.get(right.getDataSet()).getMeta());
				this.baseDataSets.add( this.finalColumns[i + 1].getDataSet( ) );
				this.cachedOffsetForPreviousJoin[i] = joinResult[0];
			}
		}
	
		int[][] buffer = new int[this.cachedBaseColumnOffset.length][];

		// Resolves every slot to the rows of the last join, taken as index length-2. With three
		// base columns, slot 0 composes chain[1] and then base[0], slot 1 reads base[1] through
		// chain[1], and slot 2 returns base[2] directly since 2 > 1. With two base columns
		// chain[0] is null, so each base array is used as is.
		for ( int i = 0; i < buffer.length; i++ )
		{
			buffer[i] = this.offsetFetcher.fetchActualOffset( i,
					cachedOffsetForPreviousJoin.length - 2 );
		}
		
		IFlatDataSetIterator result;
		
		if (offsetHolder != null)
		{
			// offset starts as the identity 0..n-1 and is passed to Sorter.sort with buffer[0];
			// the ordered iterator visits rows in the order offset then holds, and the holder
			// receives that same order and the buffers.
			int[] offset = new int[buffer[0].length];

			for ( int i = 0; i < offset.length; i++ )
			{
				offset[i] = i;
			}
			
			Sorter.sort( buffer[0], offset );
			
			result = new ColumnBufferDataSetIteratorWithOrder( buffer,
					this.finalColumns, offset );
			
			List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
			
			for ( IColumn column : this.finalColumns )
			{
				columns.add( column.getMeta( ) );
			}
			
			offsetHolder.setBufferAndColumnMeta( offset, buffer,
					columns );
			
		} else 
		{
			result = new ColumnBufferDataSetIterator( buffer,
					this.finalColumns ); 
		}
		
		long end = System.currentTimeMillis( );
		// Logs the row count and the elapsed milliseconds at warning level.
		logger.warning( "Merge Join [" + buffer[0].length + "] nodes uses: " + (end - start) );		
		
		return result;
		
	}

	private IColumn createJoinColumn(IColumnMeta meta, ILink link) throws LinkedDataModelException
	{
		// indexOf finds the first equal link, so equal links share one join index.
		int joinIndex = this.joins.indexOf(link);
		int baseIndex;

		// Searches the slots from the newest back; baseIndex ends at -1 when the data set is not
		// yet in the chain.
		for (baseIndex =  this.baseDataSets.size( ) - 1 ;
				baseIndex >= 0 && !this.baseDataSets.get( baseIndex )
						.equals( meta.getDataSet( ) );
				baseIndex--);
		
		IColumn baseColumn = this.dataSet2LowestColumn.get( meta.getDataSet( ) );
		
		// The first use of a base column reads it raw; later uses go through offsets resolved to
		// the previous join's rows, so the column lines up with the chain built so far.
		if (!this.usedColumns.contains( baseColumn ))
		{
			this.usedColumns.add( baseColumn );
		}
		else {
			int[] offsets = this.offsetFetcher.fetchActualOffset( baseIndex, joinIndex - 1 );
			baseColumn = new MergeJoinColumn( baseColumn.getMeta( ), offsets );
		}		

		// A join key above the data set's lowest column is projected: the rows stay those of the
		// base column, and the values come from the ancestor at the key's position.
		if ( baseColumn.getMeta( ).getPosition( ) > meta.getPosition( ) )
			baseColumn = new ProjectedColumn( baseColumn, meta );

		return baseColumn;
	}

	public static IColumnMeta findBase( List<IColumnMeta> baseColumns,
			IColumnMeta target ) throws LinkedDataModelException
	{
		// Returns the first meta on the same data set, or null when none matches.
		for ( IColumnMeta meta : baseColumns )
		{
			if ( meta.getDataSet( ).equals( target.getDataSet( ) ) )
			{
				return meta;
			}
		}

		return null;
	}

	/**
	 * Reads a higher column of the same data set along the rows of a lower base column, following
	 * that base's cursor.
	 */
	private class ProjectedColumn extends BaseColumn
	{
		private IColumn base;

		private MergeJoinColumn sortedAndFilterd;

		private IColumnMeta target;

		private int[] columnData;

		public ProjectedColumn( IColumn base, IColumnMeta target )
				throws LinkedDataModelException
		{
			super( target );
			this.base = base;
			this.columnData = this.dataSet.getColumnData( target );

			// Only a MergeJoinColumn base needs its logical offsets translated to real rows; a raw
			// base's offsets are already real.
			if ( this.base instanceof MergeJoinColumn )
				this.sortedAndFilterd = (MergeJoinColumn) this.base;

			this.target = target;
		}

		public boolean next( ) throws LinkedDataModelException
		{
			return base.next( );
		}

		public int getCurrentECode( ) throws LinkedDataModelException
		{
			return getECodeAtOffset( getCurrentOffset( ) );
		}

		public Object getCurrentValue( ) throws LinkedDataModelException
		{
			return getValueAtOffset( getCurrentOffset( ) );
		}

		public int getCurrentOffset( ) throws LinkedDataModelException
		{
			return base.getCurrentOffset( );
		}

		public boolean containsOffset( int index )
				throws LinkedDataModelException
		{
			throw new UnsupportedOperationException( );
		}

		public int getECodeAtOffset( int offset )
				throws LinkedDataModelException
		{
			// Example: a MergeJoinColumn base with offsets {7,2} turns offset 1 into row 2, which
			// the data set maps to its parent node at the target position to index columnData.
			int realOffset = this.sortedAndFilterd == null ? offset
					: this.sortedAndFilterd.getRealOffset( offset );

			return columnData[this.base.getDataSet( )
					.getParentNodeOffset( this.base.getPosition( ),
							this.target.getPosition( ),
							realOffset )];
		}

		public Object getValueAtEcode( int ecode )
				throws LinkedDataModelException
		{
			// Decodes with the dictionary field inherited from BaseColumn.
			return dictionary.getValue( ecode );
		}

		public Object getValueAtOffset( int offset )
				throws LinkedDataModelException
		{
			return getValueAtEcode( getECodeAtOffset( offset ) );
		}

		public int getValueEcode( Object value )
				throws LinkedDataModelException
		{
			return dictionary.getIndex( value );
		}

		public boolean filtered( ) throws LinkedDataModelException
		{
			return base.filtered( );
		}

		/**
		 * Size and filtering come from the base, because the rows are the base's rows.
		 */
		public int size( ) throws LinkedDataModelException
		{
			return base.size( );
		}
	}
}
