package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;
import com.obvivio.birt.data.linkeddatamodel.api.ISequencialAccessColumn;

/**
 * Projects a source iterator onto a column at a lower level of the same data
 * set.
 */
public class JoinNode2LowerColumnProjection implements IJoinNode {

	/** The source. */
	private IFlatDataSetIterator source;

	/** The target data set. */
	private IDataSet targetDataSet;

	/** The target column. */
	private ISequencialAccessColumn targetColumn;

	/** The target index. */
	private int targetIndex;

	/** The source column. */
	private IColumn sourceColumn;

	/** The source index. */
	private int sourceIndex;

	/** The columns. */
	private IColumn[] columns;

	/** The current boundary. */
	private int[] currentBoundary;

	/**
	 * The indicator of whether the IJoinNode is empty
	 */
	private boolean isEmpty;

	/**
	 * Substitute the source IColumn sharing the same IDataSet (target's owner)
	 * with the target column.
	 * 
	 * @param source
	 * @param target
	 * @throws LinkedDataModelException
	 */
	public JoinNode2LowerColumnProjection( IFlatDataSetIterator source,
			ISequencialAccessColumn target ) throws LinkedDataModelException {
		this.source = source;

		// emptiness is inherited from a source join node
		if ( this.source instanceof IJoinNode ) {
			this.isEmpty = ( (IJoinNode) this.source ).isEmpty( );
		} else {
			this.isEmpty = false;
		}

		targetDataSet = target.getDataSet( );
		// Each source column from the target's data set is replaced by the target. If several
		// exist, sourceColumn is the last one. If none exists, sourceColumn stays null and the
		// position lookup below fails.
		columns = new IColumn[source.getColumns( ).length];
		for ( int i = 0; i < source.getColumns( ).length; i++ ) {
			if ( source.getColumns( )[i].getDataSet( )
					.equals( target.getDataSet( ) ) ) {
				columns[i] = target;
				sourceColumn = this.source.getColumns( )[i];
			} else {
				columns[i] = source.getColumns( )[i];
			}
		}
		targetColumn = target;
		targetIndex = target.getPosition( );
		sourceIndex = sourceColumn.getPosition( );

		// The target must be at the same position as the source or deeper; otherwise
		// IncorrectStatus is thrown.
		if ( sourceColumn.getPosition( ) > targetColumn.getPosition( ) )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#next()
	 */
	public boolean next( ) throws LinkedDataModelException {
		// A null boundary means no child range is open, so the next source row's range is fetched.
		if ( currentBoundary == null ) {
			return resetToNextBoundary( );
		} else {
			// While the target is inside the open range it steps forward, and an exhausted target
			// moves on to the next source row. A target already past the range returns false
			// without advancing source.
			if ( targetColumn.getCurrentOffset( ) <= currentBoundary[1] ) {
				if ( !targetColumn.next( ) )
					return resetToNextBoundary( );
			} else {
				return false;
			}

			if ( targetColumn.getCurrentOffset( ) < currentBoundary[1] ) {
				return true;
			} else if ( targetColumn.getCurrentOffset( ) == currentBoundary[1] ) {
				currentBoundary = null;
				return true;
			} else {
				// moved past the current boundary
				return resetToNextBoundary( );
			}
		}
	}

	/**
	 * Reset to next boundary.
	 * 
	 * @return true, if successful
	 * @throws LinkedDataModelException
	 *             the linked data model exception
	 */
	private boolean resetToNextBoundary( ) throws LinkedDataModelException {
		while ( source.next( ) ) {
			// Both ends are inclusive offsets of the target-level nodes under the source's current
			// node. For example, a range of 5 to 7 yields 5, 6 and 7 across calls.
			currentBoundary = new int[]{
					targetDataSet.getChildNodeStartingOffset( targetIndex,
							sourceIndex,
							sourceColumn.getCurrentOffset( ) ),
					targetDataSet.getChildNodeEndingOffset( targetIndex,
							sourceIndex,
							sourceColumn.getCurrentOffset( ) )
			};

			// Source rows where the target can't be positioned in the range are skipped.
			if ( !targetColumn.resetToTargetBoundary( currentBoundary[0],
					currentBoundary[1] ) )
				continue;
			// single-element boundary
			if ( currentBoundary[0] == currentBoundary[1] ) {
				currentBoundary = null;
			}
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getColumns()
	 */
	public IColumn[] getColumns( ) {
		return columns;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getJoinECode()
	 */
	public int getJoinECode( ) throws LinkedDataModelException {
		return targetColumn.getCurrentECode( );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getJoinValue()
	 */
	public Object getJoinValue( ) throws LinkedDataModelException {
		return targetColumn.getCurrentValue( );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#isEmpty()
	 */
	public boolean isEmpty( ) throws LinkedDataModelException {
		return isEmpty;
	}
}
