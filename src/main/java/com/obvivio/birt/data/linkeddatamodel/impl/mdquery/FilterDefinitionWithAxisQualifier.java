/*
 * Base for filters that carry a target column plus a map from axis columns to qualifying values.
 * Values are converted to each column's data type when stored, and getAxisQualifierEcode turns the
 * stored value into that column's ecode. The map is created in the constructor and is returned
 * as-is by getAxisQualifier, so changes made through it affect this filter.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOperationWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.impl.BaseFilterDefinition;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public abstract class FilterDefinitionWithAxisQualifier extends BaseFilterDefinition
		implements IOperationWithAxisQualifier

{
	protected IColumnMeta targetColumn;
	protected Map<IColumnMeta,Object> axisQualifier;

	public FilterDefinitionWithAxisQualifier( IColumnMeta targetColumn,
			IFilterDefinition.FilterFunction operator, Object... operands )
	{
		super( operator, operands );
		this.targetColumn = targetColumn;
		this.axisQualifier = new HashMap<IColumnMeta,Object>( );
	}

	public IColumnMeta getTargetColumn( )
	{
		return targetColumn;
	}

	public void putAxisQualifier( IColumnMeta columnMeta, Object value )
			throws LinkedDataModelException
	{
		// A null value or one whose text is empty is stored as null, with no conversion.
		if ( value == null || value.toString( ).length( ) == 0 )
			axisQualifier.put( columnMeta, null );
		else
		{
			try
			{
				axisQualifier.put( columnMeta,
						DataTypeUtil.convert( value, columnMeta.getDataType( ) ) );
			}
			catch ( BirtException e )
			{
				// A failed conversion is reported to the caller. Any earlier value for the column
				// stays in place.
				throw LinkedDataModelException.wrap( e );
			}
		}
	}

	/**
	 * Looks up the value stored for the column, which is null if none was put, and asks a
	 * direct-access column for its ecode.
	 */
	public int getAxisQualifierEcode( IColumnMeta columnMeta )
			throws LinkedDataModelException
	{
		IColumn column = ColumnFactory.createDirectAccessColumn( columnMeta );
		return column.getValueEcode( axisQualifier.get( columnMeta ) );
	}

	public Map<IColumnMeta,Object> getAxisQualifier( ) throws LinkedDataModelException
	{
		return axisQualifier;
	}

}
