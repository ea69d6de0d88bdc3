package com.obvivio.birt.data.linkeddatamodel.impl.document.tabular;

/**
 * Empty place holder
 */

public class TabularCursorWithRowLimitation
{	
}
