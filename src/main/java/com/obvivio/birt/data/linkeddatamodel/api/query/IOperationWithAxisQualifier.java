/*
 * Pins an operation to given values on given columns: values are put per column, read back as a
 * map, and a column's stored value can be turned into its Ecode.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.Map;

public interface IOperationWithAxisQualifier
{
	public void putAxisQualifier( IColumnMeta columnMeta, Object value ) throws LinkedDataModelException;
	
	public int getAxisQualifierEcode( IColumnMeta columnMeta ) throws LinkedDataModelException ;
	
	public Map<IColumnMeta, Object> getAxisQualifier( ) throws LinkedDataModelException;
}
