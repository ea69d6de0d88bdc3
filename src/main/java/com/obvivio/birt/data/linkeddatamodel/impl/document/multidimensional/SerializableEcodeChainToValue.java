/*
 * Maps ecode chains, one int per grouping level, to aggregation values through an index into a
 * value list, and writes or reads that mapping in a compact binary layout. The stream constructor
 * must read fields in exactly the order serialize writes them. When fill-in start levels are
 * given, createMask marks the levels from those starts on with -1, stored chains are rewritten
 * with those levels set to -1, and getAggrValue falls back to a masked lookup when the exact chain
 * is missing. setEdgeCursorContext collects dimension cursors in the same level order as the
 * chains, so getAggrValue() can build a chain from the cursors' current ecodes.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.document.IOUtility;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.DimensionCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChain;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.IEcodeChainToValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  This class implements IEcodeChainToValue and can save its data members into a stream 
 *  and read its data members from a stream. It can be re-serialized. 
 */

public class SerializableEcodeChainToValue implements IEcodeChainToValue
{
    // a map from ecode chain to a value index
    protected Map<EcodeChain, Integer> map; 
    // a list of values
    protected List<Object> values;
    // dimension levels
    private int xGroupLevel;
    private int yGroupLevel;
    private boolean xPriority;
    private int targetType;
    // fill_in 
    private int fillInStartX = -1;
    private int fillInStartY = -1;

    /**
     * These fields are not part of the stream layout: dims is rebuilt by setEdgeCursorContext and
     * mask is recomputed from the fill-in starts.
     */
    protected transient IAggregationDefinition aggr;
    protected transient List<DimensionCursor> dims;
	protected transient int[] mask;
	
	public SerializableEcodeChainToValue( DataInputStream din )
			throws LinkedDataModelException
	{
		try
		{
			xPriority = din.readBoolean( );
			// Group levels travel as one unsigned byte each, so they must lie in 0..255 to
			// round-trip.
			xGroupLevel = din.read( );
			yGroupLevel = din.read( );
			// single bytes are sign-extended so that -1 survives the round trip
			int valueType = (byte) din.read( );
			targetType = valueType;
			boolean includeNull = din.readBoolean( );

			// read aggr values
			int valueSize = din.readInt( );
			values = new ArrayList<Object>( valueSize );
			// The flag chosen by serialize decides the value encoding: if any value was null, each
			// value carries a leading marker byte and is read by readObject; otherwise values are
			// read bare by readNotNullObject.
			if ( includeNull )
			{
				for ( int i = 0; i < valueSize; i++ )
				{
					values.add( IOUtility.readObject( din, valueType, null ) );
				}
			}
			else
			{
				for ( int i = 0; i < valueSize; i++ )
				{
					values.add( IOUtility.readNotNullObject( din,
							valueType,
							null ) );
				}
			}			
			
			// read the map 
			map = new HashMap<EcodeChain, Integer>( );
			int mapSize = din.readInt( );
			// One byte gives the chain length shared by every key, written by serialize as
			// xGroupLevel + yGroupLevel.
			int ecodeSize = din.read();
			
			for ( int i = 0; i < mapSize; i++ )
			{
				int[] chain = new int[ecodeSize];
				for (int j = 0; j < chain.length; j++)
				{
					chain[j] = din.readInt();
				}
				map.put( new EcodeChain( chain ), din.readInt( ) );
			}

			// read the fill_in start levels
			fillInStartX = (byte) din.read( );
			fillInStartY = (byte) din.read( );
			mask = createMask( xPriority,
					fillInStartX,
					fillInStartY,
					xGroupLevel,
					yGroupLevel );	
		}
		catch ( IOException ex )
		{
			throw new LinkedDataModelException( ex );
		}
	}

	/**
	 * Positions follow the chain layout, with the priority edge's levels first. For xPriority
	 * true, xGroupLevel 2, yGroupLevel 3, xFillingStart 1 and yFillingStart 2, the result has
	 * length 5 with -1 at index 1 and at index 4 (offset 2 plus y level 2), giving [0, -1, 0, 0,
	 * -1]; a 0 means the ecode at that level is kept.
	 */
	private int[] createMask( boolean xPriority, int xFillingStart,
			int yFillingStart, int xGroupLevel, int yGroupLevel )
	{
		if ( xFillingStart == -1 || yFillingStart == -1 )
		{
			return null;
		}
		
		int[] result = new int[xGroupLevel + yGroupLevel];
		if ( xPriority )
		{
			for ( int i = xFillingStart; i < xGroupLevel; i++ )
			{
				result[i] = -1;
			}
			for ( int i = xGroupLevel + yFillingStart; i < result.length; i++ )
			{
				result[i] = -1;
			}
		}
		else
		{
			for ( int i = yFillingStart; i < yGroupLevel; i++ )
			{
				result[i] = -1;
			}
			for ( int i = yGroupLevel + xFillingStart; i < result.length; i++ )
			{
				result[i] = -1;
			}
		}
		
		return result;
	}
	
	public SerializableEcodeChainToValue( int type, Map<EcodeChain, Integer> map,
			List<Object> values, int xGroupLevel, int yGroupLevel,
			boolean xPriority) throws LinkedDataModelException
	{
		this.map = map;
		this.values = values;
		this.xPriority = xPriority;
		this.xGroupLevel = xGroupLevel;
		this.yGroupLevel = yGroupLevel;
		dims = new ArrayList<DimensionCursor>( );
		this.targetType = type;
	}
	
	public SerializableEcodeChainToValue( int type, Map<EcodeChain, Integer> map,
			List<Object> values, int xGroupLevel, int yGroupLevel,
			int xFillInSize, int yFillInSize, boolean xPriority ) throws LinkedDataModelException
	{
		this( type, map, values, xGroupLevel, yGroupLevel, xPriority );
		fillInStartX = xFillInSize;
		fillInStartY = yFillInSize;
		mask = createMask( this.xPriority,
		fillInStartX,
		fillInStartY,
		this.xGroupLevel,
		this.yGroupLevel );
		
		// rebuild the map with the masked levels of every ecode chain set to -1
		Map<EcodeChain, Integer> newMap = new HashMap<EcodeChain, Integer>( );
		// Chains that differ only in masked levels collapse onto one key, and HashMap.put keeps
		// the index of whichever such entry is iterated last. With a null mask each chain is
		// copied unchanged.
		for ( Map.Entry<EcodeChain, Integer> entry : map.entrySet( ) )
		{
			int[] newChain = Arrays.copyOf( entry.getKey( ).getChain( ),
					entry.getKey( ).getChain( ).length );
			for ( int i = 0; i < newChain.length; i++ )
			{
				newChain[i] = ( mask != null && mask[i] == -1 ) ? -1 : newChain[i];
			}
			newMap.put( new EcodeChain( newChain ), entry.getValue( ) );
		}
		this.map = newMap;
	}

	public final void serialize( DataOutputStream dos )
			throws LinkedDataModelException
	{
		try
		{
			dos.writeBoolean( xPriority );
			dos.write( xGroupLevel );
			dos.write( yGroupLevel );

			// write values, there may be nulls
			int type = targetType;
			dos.write( type );
			// A single null switches every value to the marked encoding of writeObject; otherwise
			// writeNotNullObject, which first converts each value to the target type, writes the
			// values with no markers.
			boolean includeNull = values.lastIndexOf( null ) != -1;
			dos.writeBoolean( includeNull );
			dos.writeInt( values.size( ) );
			if ( includeNull )
			{
				for ( Object value : values )
				{
					IOUtility.writeObject( dos, value, type );
				}
			}
			else
			{
				for ( Object value : values )
				{
					IOUtility.writeNotNullObject( dos, value, type );
				}
			}

			// write the map
			dos.writeInt( map.size( ) );
			// The reader reads exactly this many ints per chain, so every key chain must hold
			// xGroupLevel + yGroupLevel entries, and that sum must fit in one unsigned byte.
			dos.write( xGroupLevel + yGroupLevel );
			for ( Map.Entry<EcodeChain, Integer> entry : map.entrySet( ) )
			{
				int[] chain = entry.getKey( ).getChain( );
				for ( int i = 0; i < chain.length; i++ )
				{
					dos.writeInt( chain[i] );
				}
				dos.writeInt( entry.getValue( ).intValue( ) );
			}
			
			// write the fill_in
			dos.write( fillInStartX );
			dos.write( fillInStartY );
		}
		catch (IOException ex)
		{
			throw new LinkedDataModelException( ex );
		}
	}

    public void setEdgeCursorContext( IEdgeCursor x, IEdgeCursor y ) throws LinkedDataModelException
    {
        dims = new ArrayList<DimensionCursor>( );
        // Cursor order must match the chain and mask layout, with the priority edge's levels
        // first. Only the first xGroupLevel cursors of x and the first yGroupLevel cursors of y
        // are used.
        if (xPriority)
        {
            for(int i=0; i < xGroupLevel; i++)
            {
                dims.add((DimensionCursor)x.getDimensionCursors().get(i));
            }
            for(int i=0; i < yGroupLevel; i++)
            {
                dims.add((DimensionCursor)y.getDimensionCursors().get(i));
            }
        }
        else
        {
            for(int i=0; i < yGroupLevel; i++)
            {
                dims.add((DimensionCursor)y.getDimensionCursors().get(i));
            }
            for(int i=0; i < xGroupLevel; i++)
            {
                dims.add((DimensionCursor)x.getDimensionCursors().get(i));
            }
        }
    }
    
    /**
     * Must call setEdgeCursorContext first to set the edge context.
     */
    public Object getAggrValue( ) throws LinkedDataModelException
    {
        int[] ecodeOffsets = new int[dims.size()];
        for (int i=0; i < ecodeOffsets.length; i++)
        {
            ecodeOffsets[i] = dims.get( i ).getEcode( );
        }
        return getAggrValue(new EcodeChain(ecodeOffsets));
    }

    public Object getAggrValue( EcodeChain chain )
    {
        // The exact chain is tried first. A stored index at or past the end of values yields null
        // rather than an exception.
        Integer index = map.get( chain );
        if ( index != null )
        {
            if ( index.intValue( ) < values.size( ) )
                return values.get( index );
        }
        else if ( mask != null )
        {
			// With no exact key, the masked levels of the query are replaced with -1 so it can hit
			// a fill-in entry: for mask [0, -1] and query [3, 7], the lookup uses [3, -1].
			int[] chainEcodes = chain.getChain( );
			int[] ecodeOffset = new int[chainEcodes.length];
			for ( int i = 0; i < chainEcodes.length; i++ )
			{
				ecodeOffset[i] = ( mask[i] == -1 ) ? -1 : chainEcodes[i];
			}
			index = map.get( new EcodeChain( ecodeOffset ) );
			if ( index != null )
				return values.get(index);
        }
        // Null is returned when neither the exact chain nor the masked chain is stored, or when
        // there is no mask.
        return null;      
    }

    public int getXGroupLevel( )
    {
    	return xGroupLevel;
    }
    
    public int getYGroupLevel( )
    {
    	return yGroupLevel;
    }
    
    public boolean isXPriority( )
    {
    	return xPriority;
    }
}
