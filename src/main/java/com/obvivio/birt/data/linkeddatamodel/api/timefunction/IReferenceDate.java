/*
 * Supplies one date, which a time function holds as its reference date.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import java.util.Date;

public interface IReferenceDate {
	public Date getDate();
}
