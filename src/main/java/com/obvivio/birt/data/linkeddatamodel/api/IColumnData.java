/*
 * Pairs a column's int array with the dictionary that belongs to it.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

public interface IColumnData
{
	int[] getColumnData();
	
	IColumnDictionary getColumnDictionary();
}
