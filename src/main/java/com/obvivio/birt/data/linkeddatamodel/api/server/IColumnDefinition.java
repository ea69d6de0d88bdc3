/*
 * Named column with an owning data set, a data type code and an optional list of composite parts.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.List;

public interface IColumnDefinition extends INamedObject {	
	public IDataSetDefinition getDataSet();

	public List<IColumnDefinition> getCompositeColumns();

	public int getDataType();
}
