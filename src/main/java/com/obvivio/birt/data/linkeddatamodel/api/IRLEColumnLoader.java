/*
 * Extends IBaseColumnLoader with a cursor: next() advances it, getValue() returns the current int,
 * and getEntryCount(), getBoundaryStart() and getBoundaryEnd() report further int figures.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public abstract interface IRLEColumnLoader extends IBaseColumnLoader
{

	public abstract int getValue() throws LinkedDataModelException;

	public abstract boolean next() throws LinkedDataModelException;

	public abstract int getEntryCount() throws LinkedDataModelException;

	public abstract int getBoundaryStart() throws LinkedDataModelException;

	public abstract int getBoundaryEnd() throws LinkedDataModelException;
}
