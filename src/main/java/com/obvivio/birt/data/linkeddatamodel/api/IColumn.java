/*
 * A column that is its own metadata, by extending IColumnMeta, and also a cursor. next advances it
 * and the getCurrent methods read the position it stands on. The remaining methods look up codes
 * and values directly by offset, ecode or value, and report filtering, leaf status and size.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

public interface IColumn extends IColumnMeta
{
	boolean next() throws LinkedDataModelException;

	int getCurrentECode() throws LinkedDataModelException;

	Object getCurrentValue() throws LinkedDataModelException;

	int getCurrentOffset() throws LinkedDataModelException;

	boolean containsOffset(int offset) throws LinkedDataModelException;

	int getECodeAtOffset(int offset) throws LinkedDataModelException;

	Object getValueAtEcode(int ecode) throws LinkedDataModelException;

	public Object getValueAtOffset(int offset) throws LinkedDataModelException;

	public int getValueEcode(Object comparableValue)
			throws LinkedDataModelException;
	
	public boolean filtered() throws LinkedDataModelException;
	
	public boolean isLeaf() throws LinkedDataModelException;
	
	public int size() throws LinkedDataModelException;
	
	public IColumnMeta getMeta() throws LinkedDataModelException;
}
