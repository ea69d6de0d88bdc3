package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import java.util.Date;

/**
 * The date a time function takes the levels a member lacks from.
 */
public class ReferenceDate implements IReferenceDate
{
	private Date date;
	
	public ReferenceDate( Date date )
	{
		this.date = date;
	}
	
	public Date getDate( )
	{
		return date;
	}
}
