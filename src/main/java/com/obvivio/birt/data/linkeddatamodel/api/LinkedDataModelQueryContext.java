/*
 * Holds the state one query run shares: an archive writer or reader chosen by constructor, a
 * lazily created QueryExecutionStatus, a list of stop listeners, and X and Y column limits.
 * Listeners added through registerStopExecutionListener are each told to stop when
 * stopQueryExecution runs.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;

public class LinkedDataModelQueryContext implements ILinkedDataModelQueryContext
{
	private IDocArchiveWriter writer;
	private IDocArchiveReader reader;
	private QueryExecutionStatus status;
	private List<IStopExecutionListener> stopExecutionListener;
	/**
	 * Both limits start at Integer.MAX_VALUE, so they bound nothing until setMaxXColumns or
	 * setMaxYColumns is called; the setters take any int without checking it.
	 */
	private int maxX = 2147483647;

	private int maxY = 2147483647;

	public LinkedDataModelQueryContext()
	{
	}

	/**
	 * Each single-argument constructor sets just one of writer and reader, so the other getter
	 * returns null.
	 */
	public LinkedDataModelQueryContext(IDocArchiveWriter writer)
	{
		this.writer = writer;
	}

	public LinkedDataModelQueryContext(IDocArchiveReader reader)
	{
		this.reader = reader;
	}

	public IDocArchiveWriter getDocWriter() throws LinkedDataModelException
	{
		return this.writer;
	}

	public IDocArchiveReader getDocReader() throws LinkedDataModelException
	{
		return this.reader;
	}

	/**
	 * Created on the first call and reused afterwards, so every caller of one context records into
	 * the same status object.
	 */
	public QueryExecutionStatus getStatus() throws LinkedDataModelException
	{
		if (this.status == null)
			this.status = new QueryExecutionStatus();
		return this.status;
	}

	/**
	 * Does nothing when no listener was registered; otherwise calls stop() on each in the order
	 * added, and an exception from one ends the loop before the rest are called.
	 */
	public void stopQueryExecution() throws LinkedDataModelException
	{
		if (this.stopExecutionListener == null)
			return;
		for (IStopExecutionListener listener : this.stopExecutionListener)
		{
			listener.stop();
		}
	}

	public void registerStopExecutionListener(IStopExecutionListener listener)
			throws LinkedDataModelException
	{
		if (this.stopExecutionListener == null)
			this.stopExecutionListener = new ArrayList();
		this.stopExecutionListener.add(listener);
	}

	public void setMaxXColumns(int size) throws LinkedDataModelException
	{
		this.maxX = size;
	}

	public void setMaxYColumns(int size) throws LinkedDataModelException
	{
		this.maxY = size;
	}

	public int getMaxXColumns() throws LinkedDataModelException
	{
		return this.maxX;
	}

	public int getMaxYColumns() throws LinkedDataModelException
	{
		return this.maxY;
	}
}
