/*
 * Joins each left row to a right column with unique keys by moving the right column straight to
 * the left row's join ecode.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;

public class JoinNode4UniqueColumn extends JoinNode
{

	public JoinNode4UniqueColumn( IJoinNode left, RandomAccessColumn right ) throws LinkedDataModelException
	{
		super( left, right );
	}

	public boolean next( ) throws LinkedDataModelException
	{
		while ( left.next( ) )
		{
			// A left row whose ecode the right column cannot reach is skipped. A left row yields
			// at most one pair.
			if ( right.resetToTargetECode( left.getJoinECode( ) ) )
			{
				return true;
			}
		}
		return false;
	}
}
