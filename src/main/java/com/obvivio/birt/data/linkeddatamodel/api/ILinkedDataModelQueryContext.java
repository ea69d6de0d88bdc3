/*
 * Per-query context contract: it hands out a document archive writer and reader, lets a running
 * query be stopped, and stores upper limits on X and Y column counts through paired setters and
 * getters. Every method may throw LinkedDataModelException.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;

public abstract interface ILinkedDataModelQueryContext
{

	public abstract IDocArchiveWriter getDocWriter()
			throws LinkedDataModelException;

	public abstract IDocArchiveReader getDocReader()
			throws LinkedDataModelException;

	public abstract void stopQueryExecution() throws LinkedDataModelException;

	public abstract void setMaxXColumns(int paramInt)
			throws LinkedDataModelException;

	public abstract void setMaxYColumns(int paramInt)
			throws LinkedDataModelException;

	public abstract int getMaxXColumns() throws LinkedDataModelException;

	public abstract int getMaxYColumns() throws LinkedDataModelException;
}
