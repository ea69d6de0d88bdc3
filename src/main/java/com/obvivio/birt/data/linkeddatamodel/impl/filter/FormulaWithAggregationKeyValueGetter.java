/*
 * Computes an aggregation-derived value at the latest key: consumeEcodes keeps the ecode array,
 * and get wraps it in an EcodeChain and asks the converter for the value, so consumeEcodes must
 * come first.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChain;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.IEcodeChainToValue;

public class FormulaWithAggregationKeyValueGetter implements IValueGetter,
		IEcodeConsumer
{

	private IEcodeChainToValue ecode2Value;

	private int[] currentEcode;

	public FormulaWithAggregationKeyValueGetter(IEcodeChainToValue ecode2Value)
	{
		this.ecode2Value = ecode2Value;
	}

	public void consumeEcodes(int[] ecodes) throws LinkedDataModelException
	{
		// The caller's array is kept by reference, so later writes to it by the caller change what
		// get looks up; before the first call the field is null.
		currentEcode = ecodes;
	}

	public Object get() throws LinkedDataModelException
	{
		return ecode2Value.getAggrValue(new EcodeChain( currentEcode ) );
	}
	
}
