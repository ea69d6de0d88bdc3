/*
 * A sort restricted by axis qualifiers, which are per-column values kept in a map and converted to
 * each column's data type when stored.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class SortDefinitionWithAxisQualifier extends SortDefinition implements IOperationWithAxisQualifier
{
	/**
	 * Keyed by column meta, so key matching depends on its equals and hashCode; putting the same
	 * column again replaces its value.
	 */
	protected Map<IColumnMeta,Object> axisQualifer = new HashMap<IColumnMeta,Object>();
	
	public SortDefinitionWithAxisQualifier(IColumnMeta column, boolean asc )
			throws LinkedDataModelException
	{
		super( column, asc );
	}

	public void putAxisQualifier( IColumnMeta columnMeta, Object value )
			throws LinkedDataModelException
	{
		try
		{
			// Converts the value to the Java class for the column's data type; a failed conversion
			// is rethrown as LinkedDataModelException.
			this.axisQualifer.put( columnMeta, DataTypeUtil.convert( value,
					DataType.getClass( columnMeta.getDataType( ) ) ));
		}
		catch (BirtException e)
		{
			throw new LinkedDataModelException( e );
		}
	}

	public int getAxisQualifierEcode( IColumnMeta columnMeta )
			throws LinkedDataModelException
	{
		// Builds a column for the meta on each call and asks it for the code of the stored value,
		// which is null if none was put for that column.
		IColumn column = ColumnFactory.createDirectAccessColumn( columnMeta );
		return column.getValueEcode( this.axisQualifer.get( columnMeta ) );
	}

	public Map<IColumnMeta, Object> getAxisQualifier( )
			throws LinkedDataModelException
	{
		return this.axisQualifer;
	}

}
