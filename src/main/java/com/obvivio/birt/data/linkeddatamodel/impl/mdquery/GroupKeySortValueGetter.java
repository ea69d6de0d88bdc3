/*
 * Sort-key source that uses the raw ecode of one edge column as the key, not the column's value.
 * The constructor finds the first edge column that is the sort column, or is a drill-node formula
 * built on it. add then stores that position's ecode for each row in arrival order, and getSortKey
 * returns them by that order.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;

import java.util.ArrayList;
import java.util.List;

public class GroupKeySortValueGetter implements ISortValueGetter
{
	private int dimensionPosition;
	private List<Integer> values;

	public GroupKeySortValueGetter( ISortDefinition sort, List<IColumnMeta> edgeColumns ) throws LinkedDataModelException
	{
		for( int i = 0; i < edgeColumns.size( ); i++ )
		{
			IColumnMeta edgeColumn = edgeColumns.get( i );
			if ( columnEqual( sort, edgeColumn ) )
			{
				// If no edge column matches, dimensionPosition keeps its default of 0.
				dimensionPosition = i;
				break;
			}
		}
		values = new ArrayList<Integer>( );
	}

	private boolean columnEqual( ISortDefinition sort, IColumnMeta edgeColumn ) throws LinkedDataModelException
	{
		if ( sort.getColumn( ).equals( edgeColumn ) )
		{
			return true;
		}
		// A drill-node formula column matches when the sort is defined on the column it is based
		// on.
		if ( edgeColumn.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
		{
			IFormula formula = ( (ColumnMeta) edgeColumn ).getFormula( );
			if ( formula instanceof DrillNodeFormula )
			{
				return sort.getColumn( )
						.equals( ( (DrillNodeFormula) formula ).getBase( ) );
			}
		}
		return false;
	}
	
	public void add( int[] ecodes )
	{
		values.add( ecodes[dimensionPosition] );
	}
	
	/**
	 * The index is the order in which rows were passed to add.
	 */
	public Object getSortKey( int index )
	{
		return values.get( index );
	}
}
