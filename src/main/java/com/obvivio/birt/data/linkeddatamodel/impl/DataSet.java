package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataFeeder;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDictionaryFromIDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.server.DummyColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.DummyRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.LeafColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.ColumnMetaForPreAggr;
import com.obvivio.birt.data.linkeddatamodel.impl.index.AbstractIndex;
import com.obvivio.birt.data.linkeddatamodel.impl.index.ArrayIndex;
import com.obvivio.birt.data.linkeddatamodel.impl.index.HashIndex;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory hierarchical data set: node levels, coarsest first, over the leaf rows. Columns
 * 0..k-1 hold one ecode per node of their level, columns k.. one ecode per leaf row. A node of
 * level l starts at every leaf row where any of the node columns 0..l starts a run, so the levels
 * nest even when the loaders' runs do not.
 */
public class DataSet implements IDataSet
{
	/**
	 * k, the number of node levels; it is also the position of the first leaf column.
	 */
	protected int leafNodeStartingPosition;

	/**
	 * One ecode per node for the node columns, one per leaf row for the leaf columns.
	 */
	protected int[][] values;

	/**
	 * childOffsets[l][j] is the offset in level l+1 (the leaf rows for l = k-1) of the first child
	 * of node j of level l. Each row ends with a sentinel: the size of level l+1.
	 */
	protected int[][] childOffsets;

	/**
	 * parentOffsets[l][j] is the parent, in level l, of node j of level l+1 (of leaf row j for
	 * l = k-1).
	 */
	protected int[][] parentOffsets;

	protected IDataSetDataDictionary dictionary;

	private String name;
	private int leafSize;
	private int[] leafDirectParent;
	private boolean[] dummyColumns;
	private IJoinDataSetColumnGetter[] joinGetters;

	private Map<Integer, IIndex> indexes = new HashMap<Integer, IIndex>( );
	private Map<List<Object>, IIndex> decoratedIndexes = new HashMap<List<Object>, IIndex>( );
	private Map<Integer, DecoratedColumn> decoratedColumns = new HashMap<Integer, DecoratedColumn>( );
	private DecoratedPersistFormulaColumn persistFormulaColumn;

	/**
	 * For a subclass that restores the fields itself and then calls populateLeafDirectParent()
	 * and populateValueSizes().
	 */
	public DataSet( ) throws LinkedDataModelException
	{
	}

	/**
	 * The reserved array is not read (callers pass an empty one).
	 */
	public DataSet( String name, IRLEColumnLoader[] nodeLoaders,
			IColumnLoader[] leafLoaders, int[] reserved )
			throws LinkedDataModelException
	{
		this( name, nodeLoaders, leafLoaders, reserved, null );
	}

	/**
	 * Column i < k comes from nodeLoaders[i], column k + j from leafLoaders[j], in the given order.
	 * Each RLE loader is read once; empty runs are skipped.
	 */
	public DataSet( String name, IRLEColumnLoader[] nodeLoaders,
			IColumnLoader[] leafLoaders, int[] reserved,
			IJoinDataSetColumnGetter[] joinGetters )
			throws LinkedDataModelException
	{
		this.name = name;
		this.joinGetters = joinGetters;
		int k = nodeLoaders.length;
		IColumnDictionary[] dicts = new IColumnDictionary[k + leafLoaders.length];
		values = new int[dicts.length][];
		dummyColumns = new boolean[dicts.length];
		for ( int i = 0; i < k; i++ )
		{
			dicts[i] = nodeLoaders[i].getDictionary( );
			dummyColumns[i] = nodeLoaders[i] instanceof DummyRLEColumnLoader;
		}
		for ( int j = 0; j < leafLoaders.length; j++ )
		{
			dicts[k + j] = leafLoaders[j].getDictionary( );
			values[k + j] = leafLoaders[j].getColumn( );
			dummyColumns[k + j] = leafLoaders[j] instanceof DummyColumnLoader;
		}
		dictionary = new DataSetDictionary( dicts );
		buildNodeLevels( nodeLoaders, leafLoaders.length > 0 ? values[k].length : -1 );
	}

	/**
	 * The pre-joined data set: the node columns are the loaders, the leaf columns those of base.
	 * Base's leaf columns are also known by their qualified name base::column.
	 */
	public DataSet( String name, IRLEColumnLoader[] nodeLoaders,
			Map<String, Integer> name2Position, IDataSet base,
			Set<IColumnMeta[]>[] joinPaths, MergeJoinOffsetHolder holder )
			throws LinkedDataModelException
	{
		this.name = name;
		int k = nodeLoaders.length;
		int baseLeafStart = base.leafColumnStartingPosition( );
		IColumnDictionary[] dicts = new IColumnDictionary[k
				+ base.getDictionary( ).getColumnCount( ) - baseLeafStart];
		values = new int[dicts.length][];
		Map<String, Integer> map = new HashMap<String, Integer>( name2Position );
		for ( int i = 0; i < k; i++ )
		{
			dicts[i] = nodeLoaders[i].getDictionary( );
		}
		for ( int j = k; j < dicts.length; j++ )
		{
			int basePosition = baseLeafStart + j - k;
			LeafColumnLoader loader = new LeafColumnLoader( base, basePosition );
			dicts[j] = loader.getDictionary( );
			values[j] = loader.getColumn( );
			map.put( base.getName( ) + "::" + base.getDictionary( ).getColumnName( basePosition ), j );
		}
		dictionary = new DataSetDictionary( dicts, map );
		buildNodeLevels( nodeLoaders, base.getLeafSize( ) );

		joinGetters = new IJoinDataSetColumnGetter[dicts.length];
		boolean mergeJoin = holder != null && holder.populated( );
		if ( mergeJoin )
			holder.adjustOffsets( this, joinPaths );
		for ( int i = 0; i < joinGetters.length; i++ )
		{
			if ( joinPaths[i] == null )
				continue;
			joinGetters[i] = mergeJoin ? new MergeJoinBasedJoinDataSetColumnGetter( holder, i, this )
					: new JoinDataSetColumnGetter( this, getColumnData( i ), joinPaths[i] );
		}
	}

	/**
	 * Every fed row is a leaf row, in feed order. A node of level l < k starts at a row whose
	 * columns 0..l are not all those of the previous row.
	 */
	public DataSet( IDataSetDataFeeder feeder, int leafNodeStartingPosition,
			IJoinDataSetColumnGetter[] joinGetters )
			throws LinkedDataModelException
	{
		this.joinGetters = joinGetters;
		this.dictionary = feeder.getDataDictionary( );
		int n = feeder.getNumberOfColumn( );
		int k = leafNodeStartingPosition;
		ArrayFeeder[] columns = new ArrayFeeder[n];
		ArrayFeeder[] starts = new ArrayFeeder[k];
		for ( int i = 0; i < n; i++ )
		{
			columns[i] = new ArrayFeeder( );
			if ( i < k )
				starts[i] = new ArrayFeeder( );
		}
		int[] previous = null;
		int count = 0;
		int[] row;
		while ( ( row = feeder.next( ) ) != null )
		{
			// The first level whose node starts at this row.
			int changed = 0;
			if ( previous != null )
				while ( changed < k && row[changed] == previous[changed] )
					changed++;
			for ( int l = changed; l < k; l++ )
			{
				starts[l].add( count );
				columns[l].add( row[l] );
			}
			for ( int j = k; j < n; j++ )
				columns[j].add( row[j] );
			previous = row;
			count++;
		}
		values = new int[n][];
		int[][] nodeStarts = new int[k][];
		for ( int i = 0; i < n; i++ )
		{
			values[i] = columns[i].get( );
			if ( i < k )
				nodeStarts[i] = starts[i].get( );
		}
		buildOffsets( nodeStarts, count );
	}

	/**
	 * Reads the runs of every loader and builds the node levels over leafCount leaf rows (-1: the
	 * largest run end + 1).
	 */
	private void buildNodeLevels( IRLEColumnLoader[] loaders, int leafCount )
			throws LinkedDataModelException
	{
		int k = loaders.length;
		int[][] runValues = new int[k][];
		int[][] runStarts = new int[k][];
		int[][] runEnds = new int[k][];
		int lastEnd = -1;
		for ( int l = 0; l < k; l++ )
		{
			ArrayFeeder value = new ArrayFeeder( );
			ArrayFeeder start = new ArrayFeeder( );
			ArrayFeeder end = new ArrayFeeder( );
			while ( loaders[l].next( ) )
			{
				int s = loaders[l].getBoundaryStart( );
				int e = loaders[l].getBoundaryEnd( );
				if ( e < s )
					continue;
				value.add( loaders[l].getValue( ) );
				start.add( s );
				end.add( e );
				lastEnd = Math.max( lastEnd, e );
			}
			runValues[l] = value.get( );
			runStarts[l] = start.get( );
			runEnds[l] = end.get( );
		}
		if ( leafCount < 0 )
			leafCount = lastEnd + 1;

		int[][] nodeStarts = new int[k][];
		int[] upper = new int[0];
		for ( int l = 0; l < k; l++ )
		{
			// The runs must cover the leaf rows one after another.
			int expected = 0;
			for ( int r = 0; r < runStarts[l].length; r++ )
			{
				if ( runStarts[l][r] != expected )
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
				expected = runEnds[l][r] + 1;
			}
			if ( expected != leafCount )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );

			nodeStarts[l] = merge( upper, runStarts[l] );
			values[l] = new int[nodeStarts[l].length];
			int r = 0;
			for ( int j = 0; j < nodeStarts[l].length; j++ )
			{
				while ( runEnds[l][r] < nodeStarts[l][j] )
					r++;
				values[l][j] = runValues[l][r];
			}
			upper = nodeStarts[l];
		}
		buildOffsets( nodeStarts, leafCount );
	}

	/**
	 * Ascending union without duplicates of two ascending arrays.
	 */
	private static int[] merge( int[] a, int[] b )
	{
		ArrayFeeder result = new ArrayFeeder( );
		int i = 0, j = 0;
		while ( i < a.length || j < b.length )
		{
			int next = j >= b.length || ( i < a.length && a[i] < b[j] ) ? a[i] : b[j];
			result.add( next );
			while ( i < a.length && a[i] == next )
				i++;
			while ( j < b.length && b[j] == next )
				j++;
		}
		return result.get( );
	}

	/**
	 * Builds childOffsets and parentOffsets from the starting leaf row of every node of every
	 * level.
	 */
	private void buildOffsets( int[][] nodeStarts, int leafCount )
			throws LinkedDataModelException
	{
		int k = nodeStarts.length;
		leafNodeStartingPosition = k;
		childOffsets = new int[k][];
		parentOffsets = new int[k][];
		for ( int l = 0; l < k; l++ )
		{
			int[] starts = nodeStarts[l];
			int[] lower = l + 1 < k ? nodeStarts[l + 1] : null;
			int lowerCount = lower == null ? leafCount : lower.length;
			int[] child = new int[starts.length + 1];
			int c = 0;
			for ( int j = 0; j < starts.length; j++ )
			{
				if ( lower == null )
					c = starts[j];
				else
					while ( lower[c] < starts[j] )
						c++;
				child[j] = c;
			}
			child[starts.length] = lowerCount;
			int[] parent = new int[lowerCount];
			for ( int j = 0; j < starts.length; j++ )
				Arrays.fill( parent, child[j], child[j + 1], j );
			childOffsets[l] = child;
			parentOffsets[l] = parent;
		}
		populateLeafDirectParent( );
		populateValueSizes( );
	}

	private int computeLeafSize( )
	{
		int k = leafNodeStartingPosition;
		if ( values.length > k )
			return values[k].length;
		if ( k > 0 )
			return childOffsets[k - 1][childOffsets[k - 1].length - 1];
		return 0;
	}

	protected void populateLeafDirectParent( ) throws LinkedDataModelException
	{
		int k = leafNodeStartingPosition;
		leafDirectParent = k > 0 ? parentOffsets[k - 1] : new int[computeLeafSize( )];
	}

	protected void populateValueSizes( ) throws LinkedDataModelException
	{
		leafSize = computeLeafSize( );
	}

	public int[] getLeafDirectParent( )
	{
		return leafDirectParent;
	}

	public IJoinDataSetColumnGetter[] getJoinDataSetColumnGetter( )
	{
		return joinGetters;
	}

	public String getName( ) throws LinkedDataModelException
	{
		return name;
	}

	public int leafColumnStartingPosition( ) throws LinkedDataModelException
	{
		return leafNodeStartingPosition;
	}

	public IDataSetDataDictionary getDictionary( ) throws LinkedDataModelException
	{
		return dictionary;
	}

	public int getLeafSize( ) throws LinkedDataModelException
	{
		return leafSize;
	}

	public int getParentNodeOffset( int childPosition, int parentPosition,
			int childOffset ) throws LinkedDataModelException
	{
		int offset = childOffset;
		for ( int l = Math.min( childPosition, leafNodeStartingPosition ) - 1; l >= parentPosition; l-- )
			offset = parentOffsets[l][offset];
		return offset;
	}

	/**
	 * The offset at the child level of the first descendant of the given node; the node itself
	 * when the child level is not below it.
	 */
	private int descend( int parentPosition, int childPosition, int offset )
	{
		int child = Math.min( childPosition, leafNodeStartingPosition );
		for ( int l = parentPosition; l < child; l++ )
			offset = childOffsets[l][offset];
		return offset;
	}

	public int getChildNodeStartingOffset( int childPosition,
			int parentPosition, int parentOffset )
	{
		return descend( parentPosition, childPosition, parentOffset );
	}

	public int getChildNodeEndingOffset( int childPosition,
			int parentPosition, int parentOffset )
	{
		return descend( parentPosition, childPosition, parentOffset + 1 ) - 1;
	}

	public int getLeafNodeStartingOffset( int position, int offset )
			throws LinkedDataModelException
	{
		return descend( position, leafNodeStartingPosition, offset );
	}

	public int getLeafNodeEndingOffset( int position, int offset )
			throws LinkedDataModelException
	{
		return descend( position, leafNodeStartingPosition, offset + 1 ) - 1;
	}

	public int getLeafBoundarySize( int position, int offset )
			throws LinkedDataModelException
	{
		return descend( position, leafNodeStartingPosition, offset + 1 )
				- descend( position, leafNodeStartingPosition, offset );
	}

	public int[] getColumnData( int position ) throws LinkedDataModelException
	{
		return values[position];
	}

	/**
	 * Plain data, or the column decorated by a time level.
	 */
	public int[] getColumnData( int position, ColumnDecorator type )
			throws LinkedDataModelException
	{
		if ( type == null || type == ColumnDecorator.NONE )
			return values[position];
		synchronized ( decoratedColumns )
		{
			DecoratedColumn column = decoratedColumns.get( position );
			if ( column == null )
			{
				column = new DecoratedColumn( new ColumnMeta( this,
						dictionary.getColumnName( position ),
						dictionary.getColumnType( position ),
						position ) );
				decoratedColumns.put( position, column );
			}
			return column.get( type );
		}
	}

	public int[] getColumnData( IColumnMeta meta ) throws LinkedDataModelException
	{
		ColumnDecorator type = meta.getDecorateType( );
		if ( type == null || type == ColumnDecorator.NONE )
			return values[meta.getPosition( )];
		switch ( type )
		{
			case PERSIST_FORMULA :
				return getPersistFormulaColumn( ).get( meta );
			case JOINED :
				if ( joinGetters == null || joinGetters[meta.getPosition( )] == null )
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
				return joinGetters[meta.getPosition( )].get( ( (ColumnMeta) meta ).getColumnInJoinedDataSet( ) );
			case FORMULA :
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
			default :
				return getColumnData( meta.getPosition( ), type );
		}
	}

	/**
	 * The source column of a pre-aggregation, summed per node of the level (per leaf row at the
	 * leaf level); a node column's value counts once per leaf row under it, null counts 0.
	 */
	public double[] getColumnData( IColumnMeta meta, int level )
			throws LinkedDataModelException
	{
		IColumnMeta source = meta instanceof ColumnMetaForPreAggr
				? ( (ColumnMetaForPreAggr) meta ).getSource( ) : meta;
		int position = source.getPosition( );
		int[] data = getColumnData( source );
		IColumnDictionary dict = getColumnDictionary( source );
		double[] result = new double[level < leafNodeStartingPosition ? values[level].length : leafSize];
		for ( int i = 0; i < data.length; i++ )
		{
			Number value = (Number) dict.getValue( data[i] );
			if ( value != null )
				result[getParentNodeOffset( position, level, i )] += value.doubleValue( )
						* getLeafBoundarySize( position, i );
		}
		return result;
	}

	/**
	 * Offsets per ecode of a plain column, built on first use.
	 */
	public IIndex getIndex( int position ) throws LinkedDataModelException
	{
		synchronized ( indexes )
		{
			IIndex index = indexes.get( position );
			if ( index == null )
			{
				if ( dummyColumns != null && dummyColumns[position] )
				{
					index = new DummyIndex( );
				}
				else
				{
					int[] data = values[position];
					int size = dictionary.getColumnValueCount( position );
					boolean fits = size > 0;
					for ( int i = 0; fits && i < data.length; i++ )
						fits = data[i] >= 0 && data[i] < size;
					index = fill( fits ? new ArrayIndex( size ) : new HashIndex( ), data );
				}
				indexes.put( position, index );
			}
			return index;
		}
	}

	public IIndex getIndex( IColumnMeta meta ) throws LinkedDataModelException
	{
		ColumnDecorator type = meta.getDecorateType( );
		if ( type == null || type == ColumnDecorator.NONE )
			return getIndex( meta.getPosition( ) );
		if ( type == ColumnDecorator.PERSIST_FORMULA )
			return getPersistFormulaColumn( ).getIndex( meta );
		if ( type == ColumnDecorator.FORMULA )
			return null;
		// Joined and time-decorated columns.
		List<Object> key = Arrays.asList( meta.getPosition( ), type,
				type == ColumnDecorator.JOINED ? ( (ColumnMeta) meta ).getColumnInJoinedDataSet( ) : null );
		synchronized ( decoratedIndexes )
		{
			IIndex index = decoratedIndexes.get( key );
			if ( index == null )
			{
				index = fill( new HashIndex( ), getColumnData( meta ) );
				decoratedIndexes.put( key, index );
			}
			return index;
		}
	}

	private static IIndex fill( IIndex index, int[] data )
			throws LinkedDataModelException
	{
		for ( int i = 0; i < data.length; i++ )
			index.addIndex( data[i], i );
		return index;
	}

	public IColumnDictionary getColumnDictionary( IColumnMeta meta )
			throws LinkedDataModelException
	{
		ColumnDecorator type = meta.getDecorateType( );
		if ( type == null || type == ColumnDecorator.NONE )
		{
			if ( dictionary instanceof DataSetDictionary )
				return ( (DataSetDictionary) dictionary ).getColumnDictionary( meta.getPosition( ) );
			return new ColumnDictionaryFromIDataSetDataDictionary( dictionary, meta.getPosition( ) );
		}
		switch ( type )
		{
			case PERSIST_FORMULA :
				return getPersistFormulaColumn( ).getDictionary( meta );
			case JOINED :
				IColumnMeta inner = ( (ColumnMeta) meta ).getColumnInJoinedDataSet( );
				return inner.getDataSet( ).getColumnDictionary( inner );
			case FORMULA :
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
			default :
				return new IntColumnDictionary( meta.getName( ) );
		}
	}

	private synchronized DecoratedPersistFormulaColumn getPersistFormulaColumn( )
	{
		if ( persistFormulaColumn == null )
			persistFormulaColumn = new DecoratedPersistFormulaColumn( this );
		return persistFormulaColumn;
	}

	/**
	 * About 4 bytes per int of the arrays, plus the column dictionaries.
	 */
	public long getSize( ) throws LinkedDataModelException
	{
		long size = 0;
		for ( int[][] arrays : new int[][][]{ values, childOffsets, parentOffsets } )
		{
			for ( int[] array : arrays )
				size += 4L * array.length;
		}
		if ( dictionary instanceof DataSetDictionary )
			size += dictionary.getSize( );
		return size;
	}

	/**
	 * The index of a column the query does not use: it holds no offsets.
	 */
	private static class DummyIndex extends AbstractIndex implements IDummyIndex
	{
		public IntSet getIndex( int ecode )
		{
			return new ConciseSet( );
		}

		public void addIndex( int ecode, int offset )
		{
		}
	}
}
