/*
 * Maps one time member to a single corresponding time member; instances come from the creator's
 * parallel-period factory method.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

public interface IParallelPeriod {
	public TimeMember getResult(TimeMember timeMember);
}
