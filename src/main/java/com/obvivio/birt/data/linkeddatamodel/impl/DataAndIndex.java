package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;

/**
 * The Class DataAndIndex.
 */
class DataAndIndex {

    /** The data. */
    int[] data;

    /** The index. */
    IIndex index;

    /** The dict. */
    IColumnDictionary dict;

    /**
     * Instantiates a new data and index.
     *
     * @param data1 the data1
     */
    public DataAndIndex( int[] data1 ) {
        // Only data is set here. index and dict stay null, so anything reading them must allow for
        // null.
        this.data = data1;
    }

    /**
     * Instantiates a new data and index.
     *
     * @param data1 the data1
     * @param index1 the index1
     * @param dict1 the dict1
     */
    public DataAndIndex( int[] data1, IIndex index1, IColumnDictionary dict1 ) {
        this.data = data1;
        this.index = index1;
        this.dict = dict1;
    }
}
