/*
 * Index from ecodes to IntSets: getIndex answers for one code or a set of codes, and addIndex
 * records an offset under a code.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.Set;

public interface IIndex
{
	IntSet getIndex(int ecode) throws LinkedDataModelException;
	
	IntSet getIndex(Set<Integer> ecodeSet) throws LinkedDataModelException;
	
	void addIndex(int ecode, int offset) throws LinkedDataModelException;
}
