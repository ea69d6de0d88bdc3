/*
 * Walks a join in which the right column may repeat a join value, and reports each left and right
 * row pair whose join values compare equal. Each call to next returns after one matching pair.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IJoinNode;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.formula.FormulaDataSetJoinKeyColumn;

public class JoinNode4NonUniqueColumn extends JoinNode
{
	public JoinNode4NonUniqueColumn( IJoinNode left, IRandomAccessColumn right ) throws LinkedDataModelException
	{
		super( left, right );
	}

	public boolean next( ) throws LinkedDataModelException
	{
		// First finish the matches left for the current left join value. A right row with a
		// different value is skipped and the scan goes on.
		while ( right.next( ) )
		{
			if ( CompareUtil.compareObject( left.getJoinValue( ), right.getCurrentValue( ) ) == 0 )
				return true;
		}
		while ( left.next( ) )
		{
			// For each further left row, reposition the right column by that row's join value,
			// then scan it again for equal values.
			right.resetToTargetValue( left.getJoinValue( ) );
			while ( right.next( ) )
			{
				if ( CompareUtil.compareObject( left.getJoinValue( ), right.getCurrentValue( ) ) == 0 )
					return true;
			}
		}

		// Only this column type is finished, and only once both sides are used up.
		if ( right instanceof FormulaDataSetJoinKeyColumn )
			( (FormulaDataSetJoinKeyColumn) right ).finish( );

		return false;
	}

}
