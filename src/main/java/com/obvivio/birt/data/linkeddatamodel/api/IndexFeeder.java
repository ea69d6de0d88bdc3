/*
 * A cursor advanced by next() and limited to a range given by two ints.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

public abstract interface IndexFeeder
{
   public abstract boolean next();
   public abstract boolean setToRange(int paramInt1, int paramInt2);
}
