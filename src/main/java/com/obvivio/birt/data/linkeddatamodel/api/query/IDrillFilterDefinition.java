/*
 * A prioritizable drill filter made of tuples, each tuple a list of value arrays, added by
 * addTuple and read back together by getTuple.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;

import java.util.List;

public interface IDrillFilterDefinition extends IPrioritizable 
{
	public void addTuple( List<Object[]> tuple ) throws LinkedDataModelException;
	
	public List<List<Object[]>> getTuple( ) throws LinkedDataModelException;
}
