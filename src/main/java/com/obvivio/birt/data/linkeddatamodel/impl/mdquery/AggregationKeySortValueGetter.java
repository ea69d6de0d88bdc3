/*
 * Produces sort keys that are aggregation values, looked up once for each edge row in the order
 * rows are added.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.SortDefinitionWithAxisQualifier;

import java.util.ArrayList;
import java.util.List;

public class AggregationKeySortValueGetter implements ISortValueGetter
{

	/**
	 * position in the aggregation's group columns of each edge column up to the sort target
	 */
	private int[] dimensionPositionInAggrValueCursor;

	/**
	 * Sort key values stored here
	 */
	private List<Object> values;

	private AggrValueCursor valueCursor;
	private String aggrName;

	/**
	 * ecode chain used to look up the aggregation value
	 */
	private int[] base;

	public AggregationKeySortValueGetter( String name, SortDefinitionWithAxisQualifier sort,
			AggrValueCursor valueCursor, List<IColumnMeta> edge ) throws LinkedDataModelException
	{
		values = new ArrayList<Object>( );
		this.aggrName = name;
		this.valueCursor = valueCursor;
		// The array length is the sort column's position in the edge plus one, so only edge
		// columns up to the sort target feed the lookup. If the sort column is not in the edge,
		// indexOf gives -1, the length is 0, and add copies no ecodes.
		this.dimensionPositionInAggrValueCursor = new int[findSortTargetEdgeColumn( sort, edge ) + 1];
		IColumnMeta[] groupColumns = valueCursor.getGroupColumns( name );
		base = new int[groupColumns.length];
		for ( int i = 0; i < groupColumns.length; i++ )
		{
			int index = edge.indexOf( groupColumns[i] );
			// Group columns within that edge prefix take their ecode from each added row. Others
			// are fixed from the sort's axis qualifier, matched on the base column of a drill
			// formula. An ecode for the drill column is found by looking up the qualifier value.
			// Unqualified columns keep 0.
			if ( index >= 0 && index < dimensionPositionInAggrValueCursor.length )
			{
				dimensionPositionInAggrValueCursor[index] = i;
			}
			else
			{
				IColumnMeta columnMeta = groupColumns[i];
				if ( columnMeta.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
				{
					IFormula formula = ( (ColumnMeta) columnMeta ).getFormula( );
					if ( formula instanceof DrillNodeFormula )
					{
						columnMeta = ( (DrillNodeFormula) formula ).getBase( );
					}
				}
				if ( sort.getAxisQualifier( ).containsKey( columnMeta ) )
				{
					if ( columnMeta == groupColumns[i] )
						base[i] = sort.getAxisQualifierEcode( columnMeta );
					else
					{
						Object value = sort.getAxisQualifier( ).get( columnMeta );
						IColumn column = ColumnFactory.createDirectAccessColumn( groupColumns[i] );
						base[i] = column.getValueEcode( value );
					}
				}
			}
		}

	}

	private int findSortTargetEdgeColumn( SortDefinitionWithAxisQualifier sort, List<IColumnMeta> edge ) throws LinkedDataModelException
	{
		List<IColumnMeta> realEdge = new ArrayList<IColumnMeta>( );
		for ( IColumnMeta edgeColumn : edge )
		{
			if ( edgeColumn.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA
					&& ( (ColumnMeta) edgeColumn ).getFormula( ) instanceof DrillNodeFormula )
			{
				realEdge.add( ( (DrillNodeFormula) ( (ColumnMeta) edgeColumn ).getFormula( ) ).getBase( ) );
			}
			else
			{
				realEdge.add( edgeColumn );
			}
		}
		return realEdge.indexOf( sort.getColumn( ) );
	}

	/**
	 * Example: edge [Year, Quarter, Month], sort on Quarter, group columns [Quarter, Year, Region]
	 * with Region qualified as r. Then add([7,5,9]) sets base to [5,7,r]. The qualifier entries
	 * stay fixed because base is reused on every call.
	 */
	public void add( int[] ecodes )
	{
		for ( int i = 0; i < dimensionPositionInAggrValueCursor.length; i++ )
		{
			base[dimensionPositionInAggrValueCursor[i]] = ecodes[i];
		}

		values.add( valueCursor.get( new EcodeChain( base ), aggrName ) );
	}

	public Object getSortKey( int index )
	{
		return values.get( index );
	}

}
