/*
 * Maps one time member to a list of time members; instances come from the creator's
 * periods-to-date and trailing factory methods.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import java.util.List;

public interface IPeriodsFunction {
	public List<TimeMember> getResult(TimeMember timeMember);
}
