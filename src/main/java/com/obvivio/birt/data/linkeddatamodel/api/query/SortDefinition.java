/*
 * A sort on one column with a direction; the column can be replaced later through setColumn.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public class SortDefinition implements ISortDefinition
{
	private boolean asc;
	private IColumnMeta column;
	
	public SortDefinition( IColumnMeta column, boolean asc ) throws LinkedDataModelException
	{
		this.asc = asc;
		this.column = column;
		// The returned formula is discarded, so only the call's side effects or a thrown exception
		// matter here.
		if ( column instanceof ColumnMeta )
				((ColumnMeta) column).getFormula( );
	}
	
	public IColumnMeta getColumn( )
	{
		return this.column;
	}

	public boolean isAsc( )
	{
		return this.asc;
	}

	public void setColumn( IColumnMeta meta )
	{
		this.column = meta;
	}

}
