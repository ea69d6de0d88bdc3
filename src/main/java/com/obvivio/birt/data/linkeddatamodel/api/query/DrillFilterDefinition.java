/*
 * Collects drill tuples, each a list of value arrays, into one filter that BasePrioritizable gives
 * FIRST priority.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BasePrioritizable;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;

import java.util.ArrayList;
import java.util.List;

public class DrillFilterDefinition extends BasePrioritizable
		implements
			IDrillFilterDefinition
{

	/**
	 * Tuples are kept in insertion order, duplicates included, and getTuple returns this live
	 * list.
	 */
	private List<List<Object[]>> drillTuples = new ArrayList<>( );

	public DrillFilterDefinition( )
	{
		super( IPrioritizable.Priority.FIRST );
	}

	@Override
	public void addTuple( List<Object[]> drillTuple )
			throws LinkedDataModelException
	{
		this.drillTuples.add( drillTuple );
	}

	@Override
	public List<List<Object[]>> getTuple( ) throws LinkedDataModelException
	{
		return this.drillTuples;
	}
}
