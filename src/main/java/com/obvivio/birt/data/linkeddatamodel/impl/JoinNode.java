package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaDataSetJoinKeyColumn;

/**
 * Based on multiple "referenced columns" joined to a multiple "join values" in
 * a loop-join manner
 * 
 * 
 */
public abstract class JoinNode implements IJoinNode {

	/** The left. */
	public IJoinNode left;
	
	/** The right. */
	public IRandomAccessColumn right;

	/** The columns. */
	protected IColumn[] columns;

	/** The value column index. */
	private int valueColumnIndex;

	/** The is empty. */
	protected boolean isEmpty;

	/**
	 * A multiple-stair "loop into value match" cursor
	 * 
	 * @param left
	 * @param right
	 * @throws LinkedDataModelException
	 */
	public JoinNode( IJoinNode left, IRandomAccessColumn right )
			throws LinkedDataModelException {
		this.left = left;
		this.right = right;
		// The node's columns are the left columns plus right appended at the end. This makes right
		// the source of the join value and ecode.
		columns = new IColumn[left.getColumns( ).length + 1];
		System.arraycopy( left.getColumns( ), 0, columns, 0, left.getColumns( ).length );
		columns[columns.length - 1] = right;
		valueColumnIndex = columns.length - 1;

		// go to the first match
		while ( !left.isEmpty( ) && left.next( ) ) {
			if ( this.right.resetToTargetValue( this.left.getJoinValue( ) ) ) {
				// stop immediately when we meet first match point
				return;
			}
		}

		// or empty cursor when hitting bottom
		isEmpty = true;
		
		if ( this.right instanceof FormulaDataSetJoinKeyColumn )
		{
		    ((FormulaDataSetJoinKeyColumn)this.right).finish( );
		}
		
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#next()
	 */
	public abstract boolean next( ) throws LinkedDataModelException;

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
		return columns[valueColumnIndex].getCurrentECode( );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.api.IJoinNode#getJoinValue()
	 */
	public Object getJoinValue( ) throws LinkedDataModelException {
		return columns[valueColumnIndex].getCurrentValue( );
	}

	/**
	 * Checks if is empty.
	 * 
	 * @return true, if is empty
	 */
	public boolean isEmpty( ) {
		return isEmpty;
	}
}
