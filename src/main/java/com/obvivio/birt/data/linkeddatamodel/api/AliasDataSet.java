/*
 * Presents another IDataSet under its own name, forwarding most queries to it while keeping a
 * separate dictionary and, after filtering, a rebuilt source. When the source has no leaf columns,
 * forceInclLeafLevel swaps in a dictionary with one extra dummy leaf column, and getColumnData
 * then answers leaf positions with zero-filled arrays of leaf size. applyFilter works out which
 * column positions are used, either directly through this alias or through the join getters of a
 * source DataSet. It then replaces the source with a new DataSet built from loaders over the
 * filtered offsets. Equality depends on name and source, while the hash uses only the source.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnLoaderWithFilter;
import com.obvivio.birt.data.linkeddatamodel.api.server.DummyColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.DummyRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.NodeColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.server.RLELoaderWithFilter;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.IJoinDataSetColumnGetter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class AliasDataSet implements IDataSet
{
	/**
	 * Records how long applyFilter takes.
	 */
	private static Logger logger = Logger.getLogger( AliasDataSet.class.getName( ) );
	
	/**
	 * Reassigned by applyFilter, so every forwarding method works on the filtered data after that
	 * call.
	 */
	private IDataSet source;
	private String name;
	/**
	 * Starts as the source's dictionary captured at construction; forceInclLeafLevel may replace
	 * it with a wrapper, and applyFilter leaves it unchanged.
	 */
	private IDataSetDataDictionary dict;
	
	public AliasDataSet( IDataSet source, String name ) throws LinkedDataModelException
	{
		this.source = source;
		this.name = name;
		this.dict = source.getDictionary( );
		this.changedForAddingDummyLeaf = false;		
	}
	
	public int getParentNodeOffset( int childNodeColumnPosition,
			int parentNodeColumnPosition,
			int childNodeColumnOffset )
	throws LinkedDataModelException
	{
		return source.getParentNodeOffset( childNodeColumnPosition, parentNodeColumnPosition, childNodeColumnOffset );
	}

	public int[] getColumnData( int columnPosition ) throws LinkedDataModelException
	{
		// The flag is set only when the column count equals the leaf start, so any position at or
		// past the leaf start is the dummy column. A zero-filled array of leaf size is returned,
		// which matches the ecode 0 the dummy dictionary reports.
		if( columnPosition >= source.leafColumnStartingPosition( )
			&& changedForAddingDummyLeaf )
		{
			return new int[ source.getLeafSize( ) ];
		}
		else
			return source.getColumnData( columnPosition );
	}

	public int[] getColumnData( IColumnMeta column )
	throws LinkedDataModelException
	{
		// Same rule as the position-based overload, applied to the column's position.
		if( column.getPosition( ) >= source.leafColumnStartingPosition( )
			&& changedForAddingDummyLeaf )
		{
			return new int[ source.getLeafSize( ) ];
		}
		else
			return source.getColumnData( column );
	}

	public IIndex getIndex( IColumnMeta column )
	throws LinkedDataModelException
	{
		// Checks against the source's dictionary rather than this.dict, so the dummy leaf position
		// added by forceInclLeafLevel fails when assertions are enabled.
		assert column.getPosition( ) < source.getDictionary( ).getColumnCount( );
		return source.getIndex( column );
	}

	public int leafColumnStartingPosition( ) throws LinkedDataModelException
	{
		return source.leafColumnStartingPosition( );
	}
	
	public IDataSetDataDictionary getDictionary( ) throws LinkedDataModelException
	{
		return this.dict;
	}

	public int getChildNodeEndingOffset( int childNodeColumnPosition,
			int parentNodeColumnPosition,
			int parentNodeOffset )
	{
		return source.getChildNodeEndingOffset( childNodeColumnPosition, parentNodeColumnPosition, parentNodeOffset );
	}

	public int getChildNodeStartingOffset( int childNodeColumnPosition,
			int parentNodeColumnPosition,
			int parentNodeOffset )
	{
		return source.getChildNodeStartingOffset( childNodeColumnPosition, parentNodeColumnPosition, parentNodeOffset );
	}

	public String getName( ) throws LinkedDataModelException
	{
		return name;
	}

	/**
	 * Rolled-up values come straight from the source, with no dummy-leaf handling.
	 */
	public double[] getColumnData( IColumnMeta column, int rollUpPosition )
			throws LinkedDataModelException
	{
		return source.getColumnData( column, rollUpPosition );
	}
	
	/**
	 * True only after forceInclLeafLevel found the source without columns at or past the leaf
	 * start.
	 */
	private boolean changedForAddingDummyLeaf;
	
	public void forceInclLeafLevel( ) throws LinkedDataModelException
	{
		// Returns early when the source already has columns beyond the leaf start; the dummy is
		// added only when the count is not above it.
		if( this.source.getDictionary( )
			.getColumnCount( ) > this.source.leafColumnStartingPosition( ))
			return;
		
		this.changedForAddingDummyLeaf = true;
		
		// Captured so the anonymous dictionary keeps delegating to this dictionary even after
		// applyFilter replaces source.
		final IDataSetDataDictionary base = source.getDictionary( );
		this.dict = new IDataSetDataDictionary( ) {

			public long getSize( ) throws LinkedDataModelException
			{
				return base.getSize( );
			}

			public Object getColumnValue( int columnPosition, int ecode )
					throws LinkedDataModelException
			{
				// Positions at or past the base count are the dummy leaf, which has no values.
				if( columnPosition >= base.getColumnCount( ) )
					return null;
				
				return base.getColumnValue( columnPosition, ecode );
			}
			
			public int getColumnEcode( int columnPosition, Comparable columnValue )
			throws LinkedDataModelException
			{
				if( columnPosition >= base.getColumnCount( ) )
					return 0;
				
				return base.getColumnEcode( columnPosition, columnValue );
			}

			public int getColumnType( int columnPosition )
					throws LinkedDataModelException
			{
				// Reports the fixed type 2 for the dummy column.
				if( columnPosition >= base.getColumnCount( ) )
					return 2;
				return base.getColumnType( columnPosition );
			}

			public int getColumnCount( )
					throws LinkedDataModelException
			{
				// One more than the base count, so the dummy sits at position
				// base.getColumnCount(); for example, 3 base columns give 4, with the dummy at
				// position 3.
				return base.getColumnCount( ) + 1;
			}

			public int getColumnValueCount( int columnPosition )
					throws LinkedDataModelException
			{
				if( columnPosition >= base.getColumnCount( ) )
					return 0;
				
				return base.getColumnValueCount( columnPosition );
			}

			public int getColumnPosition( String columnName )
					throws LinkedDataModelException
			{
				// Resolves the reserved name to the dummy position, matching what getColumnName
				// returns for that position.
				if( "$$DUMMYLEAF$$".equals(columnName) )
					return base.getColumnCount( );
				
				return base.getColumnPosition( columnName );
			}

			public String getColumnName( int position )
					throws LinkedDataModelException
			{
				if( position >= base.getColumnCount( ) )
					return "$$DUMMYLEAF$$";
				
				return base.getColumnName( position );
			}

			public int[] getAdjacent( int columnPosition, Comparable columnValue )
			throws LinkedDataModelException
			{
				// The dummy column yields the pair {0, 0}.
				if( columnPosition >= base.getColumnCount( ) )
					return new int[]{ 0, 0 };
				
				return base.getAdjacent( columnPosition, columnValue );
			}
		};
	}
	
	
	public void applyFilter( int[] filtered, Set<IColumnMeta> columnUsed )
	throws LinkedDataModelException
	{
		long start = System.currentTimeMillis( );
		
		Set<Integer> usedColumnPosition = new HashSet<Integer>( );
		// Collects the source positions that need real data. Columns owned by this alias count by
		// position, and columns of other data sets count through the join getters that cover them.
		for( IColumnMeta meta : columnUsed )
		{
			// Skips columns with no owning data set.
			if( meta.getDataSet( ) == null )
				continue;
			
			// Uses AliasDataSet.equals, so another alias with the same name over an equal source
			// also counts as this one.
			if( meta.getDataSet( ).equals( this ) )
			{
				usedColumnPosition.add( meta.getPosition( ) );
			}
			else if( source instanceof DataSet )
			{
				IDataSet dataSet = meta.getDataSet( );
				// A getter's index in the array is taken as the source column position it
				// supplies.
				IJoinDataSetColumnGetter[] getters = ((DataSet) source).getJoinDataSetColumnGetter( );				
				if( getters != null )
				{
					for( int i = 0; i < getters.length; i++ )
					{
						if( getters[i] != null && getters[i].coverDataSet( dataSet, i ))
						{
							usedColumnPosition.add( i );
						}
					}
				}				
			}
		}
		
		List<IRLEColumnLoader>	rleLoaders = new ArrayList<IRLEColumnLoader>( );
		// Every node column below the leaf start keeps a run-length loader: a filtering loader for
		// used positions and a dummy loader otherwise, so column positions are unchanged.
		for( int i = 0; i < source.leafColumnStartingPosition( ); i++ )
		{
			NodeColumnLoader loader = new NodeColumnLoader( source, i );
			rleLoaders.add( usedColumnPosition.contains( i ) ? new RLELoaderWithFilter( loader, filtered )
															 : new DummyRLEColumnLoader( loader, filtered )
															);
		}
		
		List<IColumnLoader>	columnLoaders = new ArrayList<IColumnLoader>( );
		// Uses the source dictionary, so the dummy column is not included. Index i is shifted by
		// the leaf start; for example, a leaf start of 2 with 5 columns gives positions 2, 3 and
		// 4.
		for( int i = 0; i < source.getDictionary( ).getColumnCount( ) - source.leafColumnStartingPosition( ); i++ )
		{
			int realPosition = i + source.leafColumnStartingPosition( );
			columnLoaders.add( usedColumnPosition.contains( realPosition ) ? new ColumnLoaderWithFilter( source, realPosition, filtered )
																		  : new DummyColumnLoader( source, realPosition, filtered )
						     );
		}

		
		// The arguments, including the projected join getters, are evaluated against the old
		// source before the assignment. Join getters are projected only when the old source is a
		// DataSet, and otherwise null is passed.
		source = new DataSet( source.getName( ),
				rleLoaders.toArray( new IRLEColumnLoader[0] ),
				columnLoaders.toArray( new IColumnLoader[0] ),
				new int[0],
				source instanceof DataSet ? filterJoinDataSetColumnGetter( (DataSet)source, ((DataSet) source).getJoinDataSetColumnGetter( ), filtered, usedColumnPosition )
										  : null
				);
		
		long end = System.currentTimeMillis( );
		logger.info( "Apply pre-processed filter to alias data set uses: " + (end - start) );		
	}
	
	private IJoinDataSetColumnGetter[] filterJoinDataSetColumnGetter( IDataSet dataSet,
																	  IJoinDataSetColumnGetter[] source,
																	  int[] filtered,
																	  Set<Integer> usedColumnPosition )
	throws LinkedDataModelException
	{
		// A null or empty getter array yields null.
		if( source == null || source.length == 0 )
			return null;
		
		IJoinDataSetColumnGetter[] result = new IJoinDataSetColumnGetter[ source.length ];
		for( int i = 0; i < source.length; i++ )
		{
			// Unused or null slots stay null in the result array.
			if( source[i] != null
				&& usedColumnPosition.contains( i ) )
			{
				// Each getter is projected onto the filtered offsets lifted to column i's level.
				result[i] = source[i].project( projectToUpperColumnOffset( filtered, i, dataSet ) );
			}
		}
		
		return result;
	}
	
	/**
	 * Maps leaf offsets in filtered to offsets in column columnPosition. For a leaf column or
	 * later position, the same array is returned, not a copy. For a node column, each offset
	 * becomes its parent offset, dropping only repeats that are adjacent. For example, parents
	 * {0,0,2,0} give {0,2,0}.
	 */
	public static int[] projectToUpperColumnOffset( int[] filtered,
			int columnPosition,
			IDataSet sourceDataSet )
	throws LinkedDataModelException
	{
		if( sourceDataSet.leafColumnStartingPosition( ) <= columnPosition )
		{
			return filtered;
		}
		else
		{
			ArrayFeeder result = new ArrayFeeder( );
			int leafPosition = sourceDataSet.leafColumnStartingPosition( );
			int lastValue = -1;
			for( int i = 0; i < filtered.length; i++ )
			{
				int newOffset = sourceDataSet.getParentNodeOffset( leafPosition,
						columnPosition,
						filtered[i] );
				if( newOffset != lastValue )
				{
					lastValue = newOffset;
					result.add( newOffset );
				}
			}
			return result.get( );
		}
	}	

	public IDataSet getSource( )
	{
		return source;
	}

	/**
	 * Uses only the source, so aliases that differ only in name share a hash. Because applyFilter
	 * replaces source, the hash can change after filtering.
	 */
	public int hashCode( )
	{
		return source.hashCode( );
	}

	public boolean equals( Object to )
	{
		if( ! ( to instanceof AliasDataSet ) )
			return false;
		
		AliasDataSet other = (AliasDataSet) to;
		// The exception that getName declares is treated as not equal.
		try
		{
			return this.getName( ).equals( other.getName( ) ) && this.getSource( ).equals( other.getSource( ) );
		}
		catch ( LinkedDataModelException e )
		{
			return false;
		}
	}

	/**
	 * Sizes come from the current source, which applyFilter replaces.
	 */
	public int getLeafSize( ) throws LinkedDataModelException
	{
		return this.source.getLeafSize( );
	}
	
	public long getSize( ) throws LinkedDataModelException
	{
		return this.source.getSize( );
	}
	
	public IColumnDictionary getColumnDictionary( IColumnMeta column )
	throws LinkedDataModelException
	{
		return source.getColumnDictionary( column );
	}
	
	public int getLeafNodeStartingOffset( int nodePosition, int nodeOffset )
	throws LinkedDataModelException
	{
		return source.getLeafNodeStartingOffset( nodePosition, nodeOffset );
	}
	
	public int getLeafNodeEndingOffset( int nodePosition, int nodeOffset )
	throws LinkedDataModelException
	{
		return source.getLeafNodeEndingOffset( nodePosition, nodeOffset );
	}

	public int getLeafBoundarySize( int nodePosition, int nodeOffset )
	throws LinkedDataModelException
	{
		return source.getLeafBoundarySize( nodePosition, nodeOffset );
	}
}
