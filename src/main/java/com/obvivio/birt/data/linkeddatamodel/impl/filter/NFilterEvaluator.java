/*
 * Selects the top or bottom N rows by ECode. onRow runs once per matched row and records that
 * row's ECode, read from the getter, together with a weight factor. getFilteredResult then orders
 * the rows by ECode and returns the positions, in onRow call order, of rows taken from the chosen
 * end until the weights reach N, plus every further row that ties with the last ECode taken.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.Sorter;

import it.uniroma3.mat.extendedset.intset.ArraySet;
import it.uniroma3.mat.extendedset.intset.IntSet;

public class NFilterEvaluator implements ITopBottomFilterEvaluator
{
	private int N;
	private boolean is4Top;
	private IValueGetter getter;
	private ArrayFeeder ecodes;
	private ArrayFeeder factors;
	
	public NFilterEvaluator(int N, boolean is4Top, IValueGetter ecodeGetter)
	{
		this.N = N;
		this.is4Top = is4Top;
		this.getter = ecodeGetter;
		ecodes = new ArrayFeeder();
		factors = new ArrayFeeder();
	}
	
	public void onRow(int factor) throws LinkedDataModelException
	{
		ecodes.add(((Integer)(getter.get())).intValue());
		factors.add(factor);
	}
	
	public IntSet getFilteredResult() throws LinkedDataModelException
	{
		int[] ecodeArray = ecodes.get();
		int[] factorArray = factors.get();
		int[] index = new int[ecodeArray.length];		
		for(int i=0;i<index.length;i++)
			index[i] = i;
		
		Sorter.sort(ecodeArray, index);
		
		IntSet arraySet = new ArraySet();
		int current = 0;
		// MAX_VALUE means N has not been reached yet. Once it has, the loop continues only while
		// ECodes equal lastEcode. Example: N=2, ECodes 5,7,7,9 with weight 1 each, top pass: 9
		// (sum 1), 7 (sum 2, lastEcode 7), 7 (tie), then stops at 5.
		int lastEcode = Integer.MAX_VALUE;
	
		if(is4Top)
		{
			for(int i=index.length-1;
			    i>=0 && (lastEcode == ecodeArray[index[i]]||lastEcode == Integer.MAX_VALUE);
			    i--)
			{
				arraySet.add(index[i]);
				current+=factorArray[index[i]];
				if(current >= N)
					lastEcode = ecodeArray[index[i]];
			}
		}
		else
		{
			for(int i=0;
		    i<index.length && (lastEcode == ecodeArray[index[i]]||lastEcode == Integer.MAX_VALUE);
		    i++)
			{
				arraySet.add(index[i]);
				current+=factorArray[index[i]];
				if(current >= N)
					lastEcode = ecodeArray[index[i]];
			}
		}
		
		return arraySet;
	}

}
