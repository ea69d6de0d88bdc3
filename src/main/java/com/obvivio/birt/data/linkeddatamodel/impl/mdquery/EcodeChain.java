/*
 * Wraps an int array of ecodes as a map key, compared and hashed by array contents.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import java.util.Arrays;

public class EcodeChain
{
	private int[] chain;
	
	public EcodeChain( int[] chain )
	{
		// The array is stored as given, so changing it after use as a key breaks lookups.
		this.chain = chain;
	}
	
	public int hashCode()
	{
		return Arrays.hashCode( chain );
	}
	
	public boolean equals( Object other )
	{
		return Arrays.equals( chain, ( (EcodeChain) other ).chain );
	}
	
	public int[] getChain()
	{
		return chain;
	}
}
