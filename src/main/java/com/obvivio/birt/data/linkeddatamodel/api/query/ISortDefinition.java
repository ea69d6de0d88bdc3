/*
 * Marker for order definitions used as sorts; it adds nothing to IOrderDefinition.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public interface ISortDefinition extends IOrderDefinition
{	
	
}
