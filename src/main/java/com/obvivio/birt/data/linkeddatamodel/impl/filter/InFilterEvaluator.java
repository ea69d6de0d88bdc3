/*
 * Accepts a row when its current value belongs to a given set. It checks first with the set's own
 * contains and then, for numeric values, by comparing numerically against each numeric member.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.Iterator;
import java.util.Set;

//InFilterEvaluator
public class InFilterEvaluator implements IFilterEvaluator
{
	private IValueGetter variable1;
	private Set expectSet;

	// Instantiates a new in filter evaluator.
	public InFilterEvaluator(IValueGetter variable1, Set expectList)
	{
		this.variable1 = variable1;
		this.expectSet = expectList;
	}

	// @see com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator#accept()
	public boolean accept() throws LinkedDataModelException
	{
		Object targetValue = variable1.get();
		if (expectSet.contains(targetValue))
		{
			return true;
		}
		else
		{
			// contains relies on equals, so an Integer 3 misses a Long 3 or a Double 3.0; this
			// loop compares numbers through CompareUtil to catch such matches.
			if (targetValue instanceof Number)
			{
				Object o1;
				boolean contains = false;
				Iterator iter = expectSet.iterator();
				while (iter.hasNext())
				{
					o1 = iter.next();
					// Members that are not numbers are skipped, and a null target never reaches
					// this loop because null is not a Number.
					if (o1 instanceof Number)
					{
						contains = (CompareUtil.compareObject(o1, targetValue) == 0);
					}
					if (contains)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
}
