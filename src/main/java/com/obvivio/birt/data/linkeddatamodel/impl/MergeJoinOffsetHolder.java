package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MergeJoinOffsetHolder
{
	/**
	 * The buffer is the offset data for rows in the base dataset
	 * The array length is equal to the number of data sets involved in this join. Given ds1, ds2, ds3, ds4, the offset data is organize as:
	 *  {
	 *  	{1, 2},	//This position is for offsets in ds1 data set.  1 and 2 means the NO.1 and NO.2 rows in ds1.
	 *  	{2, 3}, //This position is for offsets in ds2 data set.  2 and 3 means the NO.2 and NO.3 rows in ds2. 
	 *  	{3, 4}, //This position is for offsets in ds3 data set.  3 and 4 means the NO.3 and NO.4 rows in ds3.
	 *  	{4, 5}, //This position is for offsets in ds4 data set.  4 and 5 means the NO.4 and NO.5 rows in ds4.
	 *  }
	 */
	private int[][] buffer;
	
	/**
	 * Order in which the offsets of each buffer entry are read.
	 */
	private int[] baseOffset;
	
	/**
	 * For each base offset, the number of leaf rows under it. Only filled when the base join column
	 * is a node column (its position is before the leaf columns of the base data set).
	 **/
	private int[] bufferOnBaseDataSetToLeafMap;
	
	/**
	 * For each column position in the base data set, the data sets reached through its join paths
	 **/
	private Set<IDataSet>[] coverredDataSet;
	
	private List<IColumnMeta> columnMeta; 
	
	private boolean populated = false;
	
	/**
	 * The position of the first join column in the base data set's dictionary.
	 **/
	private int basePosition;
	
	public int getBasePosition( )
	{
		return basePosition;
	}

	public void setBufferAndColumnMeta( int[] baseOffset,
			int[][] original,
			List<IColumnMeta> columnMeta ) throws LinkedDataModelException
	{
		// The outer array is copied so that replacing entries in adjustOffsets leaves the caller's
		// array unchanged. The inner offset arrays are still shared with the caller.
		this.buffer = new int[original.length][];
		for ( int i=0;i<buffer.length;i++ )
		{
			buffer[i] = original[i];
		}
		this.baseOffset = baseOffset;
		this.columnMeta = columnMeta;
		populated = true;
										
		// Entry 0 of columnMeta and of buffer belongs to the base data set. The leaf map is built
		// only when that join column lies before the leaf columns.
		IColumnMeta baseDataSetColumn = columnMeta.get( 0 );
		if( baseDataSetColumn.getPosition() < baseDataSetColumn.getDataSet().leafColumnStartingPosition() )
		{
			int[] initialOffset = buffer[0];
			IDataSet ds = baseDataSetColumn.getDataSet();
			int basePosition = baseDataSetColumn.getPosition();
			
			bufferOnBaseDataSetToLeafMap = new int[initialOffset.length];
			for ( int i=0;i<initialOffset.length;i++ )
			{
				// Base offsets are visited in baseOffset order, so entry i of the map gives the
				// leaf count of the i-th output row.
				bufferOnBaseDataSetToLeafMap[i] = ds.getLeafBoundarySize( basePosition, initialOffset[baseOffset[i]] );
			}
		}		
	}
	
	/**
	 * The result is true if no data set is reached through the join paths of the given position,
	 * or if the target data set is not among the data sets reached through them.
	 * @param target
	 * @param position
	 * @return
	 * @throws LinkedDataModelException
	 */
	public boolean coverDataSetInPosition( IDataSet target, int position ) throws LinkedDataModelException
	{
		// Only valid after adjustOffsets, which builds coverredDataSet.
		return this.coverredDataSet[position] == null
				|| !this.coverredDataSet[position].contains( target );
	}
	
	/**
	 * Must follow setBufferAndColumnMeta, because it reads columnMeta, buffer and baseOffset.
	 */
	public void adjustOffsets( IDataSet base, Set<IColumnMeta[]>[] targetColumnJoinPath ) throws LinkedDataModelException
	{
		this.basePosition = base.getDictionary( )
				.getColumnPosition( columnMeta.get( 0 ).getQualifiedName( ) );
		this.coverredDataSet = new Set[targetColumnJoinPath.length];
		for ( int i=0;i<targetColumnJoinPath.length;i++ )
		{
			if (targetColumnJoinPath[i] != null )
			{
				coverredDataSet[i] = new HashSet<IDataSet>();
				for ( IColumnMeta[] metas : targetColumnJoinPath[i] )
				{
					for ( IColumnMeta meta : metas )
					{
						if ( meta.getDataSet() != null )
						{
							coverredDataSet[i].add( meta.getDataSet( ) );
						}
					}
				}
			}
		}
		if ( bufferOnBaseDataSetToLeafMap == null )
		{
			// Here the base join column is a leaf column, so each non-base entry is only reordered
			// by baseOffset. Entry 0 is left in its original order. Example: values {7,8,9} with
			// baseOffset {2,0,1} become {9,7,8}.
			for ( int i=1;i< buffer.length;i++ )
			{
				int[] values = buffer[i];
				int[] orderredValues = new int[values.length];
				for( int j=0;j<baseOffset.length;j++ )
				{
					orderredValues[j] = values[baseOffset[j]];
				}
				buffer[i] = orderredValues;
			}
			return;
		}							
		for ( int columnPositionInBaseDataSet=0;columnPositionInBaseDataSet<targetColumnJoinPath.length;columnPositionInBaseDataSet++ )
		{
			Set<IColumnMeta[]> columnJoinPath = targetColumnJoinPath[columnPositionInBaseDataSet];
			if ( columnJoinPath != null )
			{
				//Firstly find out the offset of included result in original buffer
				ArrayFeeder newOffset = new ArrayFeeder( );
				// count walks the base leaf rows in output order. An offset is added only when the
				// parent node at this position changes, so consecutive leaves under one parent
				// give one entry. Example: leaf counts {2,1} with parents {5,5,6} give {0,1}.
				int lastOffset = -1;
				int count = -1;
				for ( int i=0;i<bufferOnBaseDataSetToLeafMap.length;i++ )
				{
					for ( int j=0;j<bufferOnBaseDataSetToLeafMap[i];j++ )
					{
						count ++;
						int parentOffset = base.getParentNodeOffset( base.leafColumnStartingPosition( ),
								columnPositionInBaseDataSet,
								count );
						if ( parentOffset != lastOffset )
						{
							lastOffset = parentOffset;
							newOffset.add( i );
						}
					}
				}
				int[] newOffsetArray = newOffset.get( );
				for ( IColumnMeta[] columnMetas : columnJoinPath )
				{
					// The last column of a join path names the joined data set whose buffer entry
					// is replaced.
					IColumnMeta columnInJoinedDataSet = columnMetas[columnMetas.length - 1];
					int columnPositionInJoinedDataSet = this.findColumnPosition( columnInJoinedDataSet );
					int[] bufferForJoinedDataSet = this.getOffsets( columnPositionInJoinedDataSet );
					int[] newBufferForJoinedDataSet = new int[newOffsetArray.length];
					for ( int i=0;i<newOffsetArray.length;i++ )
					{
						// newOffsetArray holds output-order positions. They go through baseOffset
						// to index the joined data set's original buffer.
						newBufferForJoinedDataSet[i] = bufferForJoinedDataSet[baseOffset[newOffsetArray[i]]];
					}
					buffer[columnPositionInJoinedDataSet] = newBufferForJoinedDataSet;
				}
			}
		}
	}	
	
	public boolean populated( )
	{
		return this.populated;
	}
	
	public int[] getOffsets( int position ) throws LinkedDataModelException
	{
		return this.buffer[position];
	}
	
	public IColumnMeta getBaseJoinColumn( int position ) throws LinkedDataModelException
	{
		return this.columnMeta.get( position );
	}
	
	/**
	 * Matches on data set only, so the first column from that data set wins. Throws
	 * IncorrectStatus when none matches.
	 */
	public int findColumnPosition( IColumnMeta meta ) throws LinkedDataModelException
	{
		for ( int i=0;i<this.columnMeta.size( );i++ )
		{
			if ( meta.getDataSet().equals( this.columnMeta.get( i ).getDataSet() ) )
			{
				return i;
			}
		}
		throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
	}
}
