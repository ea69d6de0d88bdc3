/*
 * Edge cursor that exposes, as a list, the dimension cursors it is made of.
 */
package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

public interface IEdgeCursor extends IMDCursor
{

	List<IDimensionCursor> getDimensionCursors( )
			throws LinkedDataModelException;
};
