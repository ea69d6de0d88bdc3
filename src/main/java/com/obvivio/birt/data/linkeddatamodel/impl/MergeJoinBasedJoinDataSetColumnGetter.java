/*
 * Supplies ecode arrays, one per column, for a data set joined by merge join. For a requested
 * column, it takes the offsets of that column's base join column from the offset holder. When this
 * getter's position lies above the base position, it narrows them to one offset per parent node.
 * It then wraps them in a JoinedColumnDataGetter, which maps each offset to the column's ecode
 * through its parent node. Getters are cached per column meta.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import it.uniroma3.mat.extendedset.intset.ArraySet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MergeJoinBasedJoinDataSetColumnGetter implements IJoinDataSetColumnGetter
{
	private MergeJoinOffsetHolder offsetHolder;
	private Map<IColumnMeta, IColumnDataGetter> data;
	private int[] projection;
	private IDataSet dataSet;
	private int position;

	MergeJoinBasedJoinDataSetColumnGetter( MergeJoinOffsetHolder offsetHolder,
			int position, IDataSet dataSet )
			throws LinkedDataModelException
	{
		this.offsetHolder = offsetHolder;
		data = new ConcurrentHashMap<IColumnMeta, IColumnDataGetter>( );
		this.position = position;
		this.dataSet = dataSet;
		this.projection = null;
	}

	// Keeps the first leaf offset of each distinct parent node at this getter's position
	private void populateProjection( int basePosition ) throws LinkedDataModelException
	{
		ArraySet temp = new ArraySet( );
		// The projection is built only when this getter's position is below the base position.
		// Otherwise projection stays null and every offset is kept.
		if ( position < basePosition )
		{
			int leafSize = dataSet.getColumnData( basePosition ).length;
			// With Integer.MIN_VALUE as the start, leaf 0 opens a run unless its parent offset
			// equals that value. If the parents of leaves 0 to 4 are 0, 0, 1, 1, 1, the projection
			// is {0, 2}.
			int last = Integer.MIN_VALUE;
			for ( int i = 0; i < leafSize; i++ )
			{
				int p = dataSet.getParentNodeOffset( basePosition, position, i );
				if ( p != last )
				{
					last = p;
					temp.add( i );
				}
			}
			projection = temp.toArray( );
		}

	}

	public int[] get( IColumnMeta meta ) throws LinkedDataModelException
	{
		// The check before the lock skips locking once a getter exists. The second check inside
		// the lock keeps it to one getter per meta.
		if ( !data.containsKey( meta ) )
		{
			synchronized ( data )
			{
				if ( !data.containsKey( meta ) )
				{
					int position = offsetHolder.findColumnPosition( meta );
					IColumnMeta source = offsetHolder.getBaseJoinColumn( position );
					int[] offsets = offsetHolder.getOffsets( position );
					populateProjection( offsetHolder.getBasePosition( ) );
					if ( projection != null )
					{
						int[] temp = new int[projection.length];
						for ( int i = 0; i < projection.length; i++ )
						{
							// For example, offsets {10, 11, 12, 13, 14} with projection {0, 2}
							// become {10, 12}.
							temp[i] = offsets[projection[i]];
						}
						offsets = temp;
					}
					data.put( meta,
							new JoinedColumnDataGetter( offsets,
									new MergeJoinColumnDataGetter( source.getDataSet( ),
											source.getPosition( ),
											meta ) ) );
				}
			}
		}
		return data.get( meta ).getData( );
	}

	public IJoinDataSetColumnGetter project( int[] filtered ) throws LinkedDataModelException
	{
		// The filtered offsets are applied by a wrapper around this getter.
		return new ProjectedJoinDataSetColumnGetter( filtered, this );
	}

	private class MergeJoinColumnDataGetter implements
			IJoinedColumnEcodeValueFetcher
	{

		private IDataSet dataSet;
		private int sourcePosition;
		private int targetPosition;
		private int[] columnData;

		public MergeJoinColumnDataGetter( IDataSet dataSet, int sourcePosition,
				IColumnMeta column ) throws LinkedDataModelException
		{
			this.dataSet = dataSet;
			this.sourcePosition = sourcePosition;
			this.targetPosition = column.getPosition( );
			this.columnData = this.dataSet.getColumnData( column );
		}

		public int getEcode( int sourceOffset ) throws LinkedDataModelException		
		{
			// Finds the source offset's parent node at the target column's position, then reads
			// the column's ecode there.
			return this.columnData[this.dataSet.getParentNodeOffset( this.sourcePosition, this.targetPosition, sourceOffset )];
		}

	}

	public boolean coverDataSet( IDataSet dataSet, int position ) throws LinkedDataModelException
	{
		// Asks the offset holder whether the given data set is covered at the given position.
		return this.offsetHolder.coverDataSetInPosition( dataSet, position );
	}
}
