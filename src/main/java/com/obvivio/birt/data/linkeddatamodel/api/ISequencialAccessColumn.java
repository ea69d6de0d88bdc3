/*
 * A column that can be reset to a boundary given by two ints.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

public abstract interface ISequencialAccessColumn extends IColumn
{
	   public abstract boolean resetToTargetBoundary(int paramInt1, int paramInt2);
}
