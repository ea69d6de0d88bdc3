/*
 * Dimension cursor that can also read values and reports its dimension column and the start and
 * end of its edge.
 */
package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

public interface IDimensionCursor extends IMDCursor, IMDDataAccessor
{

	int getEdgeEnd( ) throws LinkedDataModelException;

	int getEdgeStart( ) throws LinkedDataModelException;

	IColumnMeta getDimColumn( ) throws LinkedDataModelException;
};
