/*
 * Formula that tells whether the current row passes a drill tree. Its name marks whether it serves
 * the x edge or the y edge. evaluate reads the current value of each referred column in order into
 * a reused array and asks the root drill node about it.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;

public class FormulaForDrillFilter extends BaseFormula
{
	private static String XNAME = "$$INTER_FORMULA_FOR_X$$";
	private static String YNAME = "$$INTER_FORMULA_FOR_Y$$";
	
	private DrillNode root;
	private Object[] values;

	public FormulaForDrillFilter( DrillNode root, List<IColumnMeta> edgeColumns, boolean isXEdge ) throws LinkedDataModelException
	{
		super( isXEdge ? XNAME : YNAME, DataType.ANY_TYPE, edgeColumns, new ArrayList( ), true );
		this.root = root;
		// Sized from edgeColumns, which evaluate indexes by referredColumn position.
		this.values = new Object[edgeColumns.size( )];
	}
	
	public Object evaluate( ) throws LinkedDataModelException
	{
		for( int i = 0; i < referredColumn.size( ); i++ )
		{
			values[i] = super.getValueGetter( referredColumn.get( i ) ).get( );
		}
		
		// Any non-negative answer from the drill node counts as a pass.
		return root.accept( values ) >= 0;
	}

	public boolean useEcode( )
	{
		return this.root.isEcodeBased( );
	}
	
	/**
	 * Aggregation value getters cannot be set on this formula: the call always throws.
	 */
	public void setValueGetter( IAggregationDefinition meta, IValueGetter getter) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException( );
	}

}
