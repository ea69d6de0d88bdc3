package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.ITimeDimensionDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeDimensionDecoratorFactory;
import com.ibm.icu.util.ULocale;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class DecoratedColumn.
 */
public class DecoratedColumn {

    /** The cache. */
    private Map<ColumnDecorator, DataAndIndex> cache = new HashMap<ColumnDecorator, DataAndIndex>( );

    /** The meta. */
    private IColumnMeta meta;

    /**
     * Instantiates a new decorated column.
     *
     * @param meta1 the meta1
     */
    public DecoratedColumn( IColumnMeta meta1 ) {
        this.meta = meta1;
    }

    /**
     * Gets the decorated data.
     *
     * @param type the type
     * @return the int[]
     * @throws LinkedDataModelException the linked data model exception
     */
    public int[] get( ColumnDecorator type ) throws LinkedDataModelException {
        DataAndIndex result = getCachedValue( type );
        // Returns the cached array itself, so every caller shares it.
        return result.data;
    }

    /**
     * Gets the cached value.
     *
     * @param type the type
     * @return the cached value
     * @throws LinkedDataModelException the linked data model exception
     */
    protected synchronized DataAndIndex getCachedValue( ColumnDecorator type )
            throws LinkedDataModelException {
        DataAndIndex result = cache.get( type );

        if ( result == null ) {
            result = decorate( type );
        }
        return result;
    }

    /**
     * Gets the index.
     *
     * @param type the type
     * @return the index
     * @throws LinkedDataModelException the linked data model exception
     */
    public IIndex getIndex( ColumnDecorator type )
            throws LinkedDataModelException {
        DataAndIndex result = getCachedValue( type );
        return result.index;
    }

    /**
     * Decorate.
     *
     * @param type the type
     * @return the data and index
     * @throws LinkedDataModelException the linked data model exception
     */
    public synchronized DataAndIndex decorate( ColumnDecorator type )
            throws LinkedDataModelException {
        long start = System.currentTimeMillis( );
        // Uses the JVM's default locale, so results can differ between environments.
        ITimeDimensionDecorator decorator = TimeDimensionDecoratorFactory.getDecorator( type,
                ULocale.getDefault( ) );
        SequencialAccessColumn column = ColumnFactory.createSequencialAccessColumn( meta );

        ArrayFeeder feeder = new ArrayFeeder( );
        while ( column.next( ) ) {
            // Every value in the column must be a Date; any other type throws ClassCastException.
            feeder.add( decorator.decorate( (Date) column.getCurrentValue( ) ) );
        }
        // Only data is filled, so getIndex returns null for types decorated here.
        DataAndIndex result = new DataAndIndex( feeder.get( ) );
        cache.put( type, result );
        long end = System.currentTimeMillis( );
        // Prints the elapsed milliseconds to standard output on every decoration.
        System.out.println( "Decorate " + type + " Uses:" + ( end - start ) );
        return result;
    }
}
