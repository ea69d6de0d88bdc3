/*
 * Callback that is given a cursor position through reportMove.
 */
package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

public interface ICursorMoveListener
{

	void reportMove( int position ) throws LinkedDataModelException;

};
