package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;

/**
 * The Class JoinNode2UpperColumnProjection.
 */
public class JoinNode2UpperColumnProjection implements IJoinNode {

	/** The source. */
	private IFlatDataSetIterator source;

	/** The target data set. */
	private IDataSet targetDataSet;

	/** The target column. */
	private IColumn targetColumn;

	/** The target index. */
	private int targetIndex;

	/** The source column. */
	private IColumn sourceColumn;

	/** The source index. */
	private int sourceIndex;

	/** The index feeder. */
	private IndexFeeder indexFeeder;

	/** The is empty. */
	private boolean isEmpty;

	/**
	 * Join values are read from the target column at the parent offset of the
	 * source column sharing the same IDataSet (target's owner).
	 * 
	 * @param source
	 * @param target
	 * @throws LinkedDataModelException
	 */
	public JoinNode2UpperColumnProjection( IFlatDataSetIterator source,
			IColumn target ) throws LinkedDataModelException {
		this.source = source;

		// emptiness is inherited from a source join node
		if ( this.source instanceof IJoinNode ) {
			this.isEmpty = ( (IJoinNode) this.source ).isEmpty( );
		} else {
			this.isEmpty = false;
		}

		targetDataSet = target.getDataSet( );
		// sourceColumn is the last source column in the target's data set. If none exists, it
		// stays null and the position checks below fail.
		for ( IColumn column : source.getColumns( ) ) {
			if ( column.getDataSet( ).equals( target.getDataSet( ) ) ) {
				sourceIndex = column.getPosition( );
				sourceColumn = column;
			}
		}
		targetColumn = target;
		targetIndex = target.getPosition( );
		// A filtered target makes the feeder skip source rows whose ancestor offset isn't
		// contained in the target. Otherwise every source row is used.
		if ( target.filtered( ) ) {
			indexFeeder = new IndexFeederWithFilteredColumn( this.source,
					sourceColumn,
					target );
		} else {
			indexFeeder = new IndexFeederWithWholeColumn( this.source );
		}
		// The reverse of the lower projection: the source must be at the same position as the
		// target or deeper.
		if ( sourceColumn.getPosition( ) < targetColumn.getPosition( ) )
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#next()
	 */
	public boolean next( ) throws LinkedDataModelException {
		// Each step advances the source itself; the target has no cursor of its own.
		return indexFeeder.next( );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getColumns()
	 */
	public IColumn[] getColumns( ) throws LinkedDataModelException {
		// Unlike the lower projection, no column is replaced. The target is exposed only through
		// the join ecode and value.
		return source.getColumns( );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getJoinECode()
	 */
	public int getJoinECode( ) throws LinkedDataModelException {
		// Maps the source's current offset to its ancestor at the target position on each call;
		// nothing is cached between calls.
		return targetColumn.getECodeAtOffset( targetDataSet.getParentNodeOffset( sourceIndex,
				targetIndex,
				sourceColumn.getCurrentOffset( ) ) );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getJoinValue()
	 */
	public Object getJoinValue( ) throws LinkedDataModelException {
		// Uses the same ancestor lookup as getJoinECode, so the value and the ecode always refer
		// to one target row.
		return targetColumn.getValueAtOffset( targetDataSet.getParentNodeOffset( sourceIndex,
				targetIndex,
				sourceColumn.getCurrentOffset( ) ) );
	}

	/**
	 * The Interface IndexFeeder.
	 */
	private interface IndexFeeder {

		/**
		 * Next.
		 * 
		 * @return true, if successful
		 * @throws LinkedDataModelException
		 *             the linked data model exception
		 */
		boolean next( ) throws LinkedDataModelException;
	}

	/**
	 * Iterating source offset one by one
	 */
	private class IndexFeederWithWholeColumn implements IndexFeeder {

		/** The source. */
		private IFlatDataSetIterator source;

		/**
		 * Instantiates a new index feeder with whole column.
		 * 
		 * @param source
		 *            the source
		 */
		public IndexFeederWithWholeColumn( IFlatDataSetIterator source ) {
			this.source = source;
		}

		/* (non-Javadoc)
		 * @see com.obvivio.birt.data.linkeddatamodel.impl.JoinNode2UpperColumnProjection.IndexFeeder#next()
		 */
		public boolean next( ) throws LinkedDataModelException {
			return source.next( );
		}
	}

	/**
	 * Iterating source rows whose parent offset is contained in the target
	 */
	private class IndexFeederWithFilteredColumn implements IndexFeeder {

		/** The source. */
		private IFlatDataSetIterator source;

		/** The child. */
		private IColumn child;

		/** The target. */
		private IColumn target;

		/** The data set. */
		private IDataSet dataSet;

		/** The source position. */
		private int sourcePosition;

		/** The target position. */
		private int targetPosition;

		/**
		 * Instantiates a new index feeder with filtered column.
		 * 
		 * @param source
		 *            the source
		 * @param child
		 *            the child
		 * @param target
		 *            the target
		 * @throws LinkedDataModelException
		 */
		public IndexFeederWithFilteredColumn( IFlatDataSetIterator source,
				IColumn child, IColumn target ) throws LinkedDataModelException {
			this.source = source;
			this.target = target;
			this.child = child;
			// The data set and both positions are read once. Only the child's current offset
			// changes between rows.
			dataSet = this.child.getDataSet( );
			sourcePosition = this.child.getPosition( );
			targetPosition = target.getPosition( );
		}

		/* (non-Javadoc)
		 * @see com.obvivio.birt.data.linkeddatamodel.impl.JoinNode2UpperColumnProjection.IndexFeeder#next()
		 */
		public boolean next( ) throws LinkedDataModelException {
			while ( source.next( ) ) {
				int candidateParentLevelIndex = dataSet.getParentNodeOffset( sourcePosition,
						targetPosition,
						child.getCurrentOffset( ) );
				// Rows whose ancestor is outside the filtered target are skipped. An exhausted
				// source ends iteration with false.
				if ( target.containsOffset( candidateParentLevelIndex ) )
					return true;
			}
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#isEmpty()
	 */
	public boolean isEmpty( ) throws LinkedDataModelException {
		return isEmpty;
	}
}
