/*
 * Wraps two caller-supplied int arrays as an AbstractIndex whose value lookup yields null and
 * whose addIndex rejects every call with UnsupportedOperationException.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.impl.index.AbstractIndex;

import it.uniroma3.mat.extendedset.intset.IntSet;

public class NonUniqueIntIndex extends AbstractIndex
{
	//get index method is not implemented
    private int[] sortedValues;
    private int[] baseValue;
    /**
     * Simple constructor
     */
    public NonUniqueIntIndex(int[] baseValue,int[] sortedValues)
    {
    	// Both arrays are kept by reference, so later changes the caller makes to them show
    	// through here.
    	this.sortedValues = sortedValues;
    	this.baseValue = baseValue;
    }




	@Override
	public IntSet getIndex(int value) throws LinkedDataModelException
	{
		return null;
	}




	@Override
	public void addIndex(int key, int offset) throws LinkedDataModelException
	{
		// Every call fails, so this index cannot be filled entry by entry through the
		// AbstractIndex contract.
		throw new UnsupportedOperationException();
	}

}
