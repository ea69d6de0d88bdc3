/*
 * Units that a time period can be measured in. The declared order is not by size, since WEEK comes
 * after QUARTER, so ordinals don't rank granularity.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import java.io.Serializable;

public enum TimePeriodType implements Serializable
{
	DAY, MONTH, QUARTER, WEEK, YEAR;
}
