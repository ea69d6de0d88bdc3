/*
 * Minimal loader contract that only hands out a column dictionary; IColumnLoader adds the column's
 * int data.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface IBaseColumnLoader
{
	IColumnDictionary getDictionary() throws LinkedDataModelException;
}
