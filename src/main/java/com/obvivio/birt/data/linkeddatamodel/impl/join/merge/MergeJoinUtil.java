/*
 * Equi-joins two columns by sorting each column's row offsets by ecode, then walking both sorted
 * lists together and emitting every pair of offsets whose values compare equal. The result holds
 * two parallel arrays, so position k of the left array and position k of the right array form one
 * matched pair. Each column is read to its end through next() while its sorted offsets are built.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.join.merge;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.Sorter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

public class MergeJoinUtil
{

	/**
	 * Joins on the last entry of the node's getColumns(), so the node needs at least one column.
	 */
	public static int[][] mergeJoin( IJoinNode leftNode, IColumn rightColumn ) throws LinkedDataModelException
	{
		IColumn leftColumn = leftNode.getColumns( )[leftNode.getColumns( ).length - 1];
		return mergeJoin( leftColumn, rightColumn );
	}

	public static int[][] mergeJoin( IColumn leftColumn, IColumn rightColumn ) throws LinkedDataModelException
	{
		int[] left = getSortedOffsetArray( leftColumn );
		int[] right = getSortedOffsetArray( rightColumn );

		int leftCursor = 0;
		int rightCursor = 0;

		ArrayFeeder leftResult = new ArrayFeeder( );
		ArrayFeeder rightResult = new ArrayFeeder( );

		Object leftValue = null;
		Object rightValue = null;

		boolean repopulateLeft = true;
		boolean repopulateRight = true;

		// The side with the smaller value advances, so the walk relies on ascending ecode order
		// agreeing with compareObject order. Example: left values A,A,B and right values A,C give
		// the pairs (left0,right0) and (left1,right0); then B compares below C, the left cursor
		// runs past its end and the loop stops.
		while ( leftCursor < left.length && rightCursor < right.length )
		{
			if ( repopulateLeft )
			{
				leftValue = leftColumn.getValueAtOffset( left[leftCursor] );
				repopulateLeft = false;
			}

			if ( repopulateRight )
			{
				rightValue = rightColumn.getValueAtOffset( right[rightCursor] );
				repopulateRight = false;
			}

			int compareResult = CompareUtil.compareObject( leftValue, rightValue );

			if ( compareResult == 0 )
			{
				// Runs are measured by ecode, so each row in one run is paired with each row in
				// the other run, and both cursors then move past their runs.
				int leftRepeating = getContinuousSameValueCount( left, leftCursor, leftColumn );
				int rightRepeating = getContinuousSameValueCount( right, rightCursor, rightColumn );

				for ( int i = 0; i < leftRepeating; i++ )
				{
					for ( int j = 0; j < rightRepeating; j++ )
					{
						leftResult.add( left[leftCursor + i] );
						rightResult.add( right[rightCursor + j] );
					}
				}

				leftCursor += leftRepeating;
				rightCursor += rightRepeating;

				repopulateLeft = true;
				repopulateRight = true;
			}
			else if ( compareResult > 0 )
			{
				rightCursor++;
				repopulateRight = true;
			}
			else
			{
				leftCursor++;
				repopulateLeft = true;
			}
		}

		int[][] result = {
				leftResult.get( ), rightResult.get( )
		};
		return result;
	}

	/**
	 * Returns the length, at least 1, of the run of equal ecodes that starts at currentCursor in
	 * the sorted offset array.
	 */
	private static int getContinuousSameValueCount( int[] offset, int currentCursor, IColumn target ) throws LinkedDataModelException
	{
		int ecode = target.getECodeAtOffset( offset[currentCursor] );
		int finishCursor = currentCursor + 1;

		while ( finishCursor < offset.length && ecode == target.getECodeAtOffset( offset[finishCursor] ) )
		{
			finishCursor++;
		}

		return finishCursor - currentCursor;
	}

	private static int[] getSortedOffsetArray( IColumn column ) throws LinkedDataModelException
	{
		ArrayFeeder offsetFeeder = new ArrayFeeder( );
		ArrayFeeder ecodeFeeder = new ArrayFeeder( );

		while ( column.next( ) )
		{
			offsetFeeder.add( column.getCurrentOffset( ) );
			ecodeFeeder.add( column.getCurrentECode( ) );
		}

		int[] base = ecodeFeeder.get();
		// For a filtered column the ecodes are sorted together with their positions 0..n-1, and
		// those positions are then mapped back to the collected real offsets. Otherwise the
		// collected offsets are passed to the sort directly.
		if( column.filtered() )
		{
			int[] baseOffset = new int[base.length];
			for( int i = 0; i<baseOffset.length; i++ )
			{
				baseOffset[i] = i;
			}
			
			Sorter.sort( base, baseOffset );
			
			int[] realOffset = offsetFeeder.get();
			int[] result = new int[realOffset.length];
			for( int i = 0;i<result.length; i++ )
			{
				result[i] = realOffset[baseOffset[i]];
			}
			
			return result;
		}
		else
		{
			int[] result = offsetFeeder.get();
			Sorter.sort( base, result );
			return result;
		}
	}
}
