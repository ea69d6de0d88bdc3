/*
 * Plain value holder behind ITimeFunction. Each setter stores its argument in a field, and the
 * matching getter returns it unchanged. Nothing is validated, so null is accepted and later
 * returned as is. None of these bodies throws the declared LinkedDataModelException, so callers
 * see it only through the interface contract.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public class TimeFunction implements ITimeFunction {
	/**
	 * All three fields are null until set, and they can be set in any order.
	 */
	private ITimePeriod baseTimePeriod;
	private ITimePeriod relativeTimePeriod;
	private IReferenceDate referenceDate;

	public void setBaseTimePeriod( ITimePeriod timePeriod) throws LinkedDataModelException 
	{
		baseTimePeriod = timePeriod;
	}

	public ITimePeriod getBaseTimePeriod( ) throws LinkedDataModelException 
	{
		return baseTimePeriod;
	}

	public void setReferenceDate( IReferenceDate referenceDate ) throws LinkedDataModelException 
	{
		this.referenceDate = referenceDate;
	}

	public IReferenceDate getReferenceDate( ) throws LinkedDataModelException 
	{
		return referenceDate;
	}

	public void setRelativeTimePeriod( ITimePeriod relativeTimePeriod ) throws LinkedDataModelException 
	{
		this.relativeTimePeriod = relativeTimePeriod;
	}

	public ITimePeriod getRelativeTimePeriod( ) throws LinkedDataModelException 
	{
		return relativeTimePeriod;
	}
}
