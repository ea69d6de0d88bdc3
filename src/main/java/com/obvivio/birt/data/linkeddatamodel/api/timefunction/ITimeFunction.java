/*
 * Describes a time function as three independent properties: a base time period, a reference date
 * and a relative time period. Each one has a setter and a getter, and every accessor may throw
 * LinkedDataModelException. The implementation in this package just stores and returns each value.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface ITimeFunction {
	public void setBaseTimePeriod( ITimePeriod timePeriod ) throws LinkedDataModelException;

	public ITimePeriod getBaseTimePeriod( ) throws LinkedDataModelException;

	public void setReferenceDate( IReferenceDate referenceDate ) throws LinkedDataModelException;

	public IReferenceDate getReferenceDate( ) throws LinkedDataModelException;

	public void setRelativeTimePeriod( ITimePeriod relativeTimePeriod ) throws LinkedDataModelException;

	public ITimePeriod getRelativeTimePeriod( ) throws LinkedDataModelException;
}
