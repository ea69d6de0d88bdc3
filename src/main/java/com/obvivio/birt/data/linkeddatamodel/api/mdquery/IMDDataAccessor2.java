package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
*
* Data access interface extending IMDDataAccessor with a value lookup that takes an additional flag.
* 
*/

public interface IMDDataAccessor2 extends IMDDataAccessor {
    
    /**
     * Returns the value for the given name.
     */
    public abstract Object getValue( String name, boolean nav ) throws LinkedDataModelException;
     
}
