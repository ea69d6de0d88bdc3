package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import org.eclipse.birt.core.exception.BirtException;

/**
 * The finance functions of Irr and Mirr, handed on to BIRT's own.
 */
class Finance
{
	/**
	 * The guess BIRT's irr starts from when the caller gives none (a guess of 0 finds nothing).
	 */
	private static final double DEFAULT_GUESS = 0.1;

	static double irr( Object[] values, double guess ) throws BirtException
	{
		return org.eclipse.birt.data.aggregation.impl.Finance.irr( values,
				guess == 0 ? DEFAULT_GUESS : guess );
	}

	static double mirr( Object[] values, double financeRate,
			double reinvestRate ) throws BirtException
	{
		return org.eclipse.birt.data.aggregation.impl.Finance.mirr( values,
				financeRate,
				reinvestRate );
	}
}
