/*
 * Steps through JoinUnit values with next() and current(); DUMMYJOINUNIT is one shared constant
 * unit built from Integer.MAX_VALUE and the array {-1}.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.impl.JoinUnit;

public abstract interface IJoinUnitProvider
{
	public static final JoinUnit DUMMYJOINUNIT = new JoinUnit(2147483647,
			new int[]
			{
				-1
			});

	public abstract boolean next();

	public abstract JoinUnit current();

}
