package com.obvivio.birt.data.linkeddatamodel.impl;

/**
 * The Class DataSetIndexHolder.
 */
public class DataSetIndexHolder {
    
    /** The index. */
    private int[] index;
    
    /**
     * Sets the index, replacing any previous one.
     *
     * @param index the index
     */
    public void add( int[] index ) {
        // Holds a single index. Each call replaces the previous array, which is stored as given,
        // not copied.
        this.index = index;
    }

    /**
     * Gets the index.
     *
     * @return the int[]
     */
    public int[] get( ) {
        return this.index;
    }
}
