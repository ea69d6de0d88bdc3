/*
 * Keeps aggregation results keyed by aggregation name, each name mapping to a
 * SerializableEcodeChainToValue that resolves ecode chains to values. An instance is either filled
 * by callers and written with serialize, or rebuilt by the stream constructor, which reads the
 * same layout: an int version, an int entry count, then each name in modified UTF-8 followed by
 * that entry's own serialized form. Before get(aggrName) is used, setEdgeCursorContext must pass
 * the edge cursors down to every entry, so each entry can build a chain from the cursors' current
 * positions.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IEdgeCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChain;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.IAggrValueCursor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class saves aggregate values and is able to save it in a 
 * stream and read values from the stream.
 */

public class SerializableAggrValueCursor
        implements
            IAggrValueCursor
{
	private static final int VERSION_100 = 1;
	private static final int CURRENT_VERSION = VERSION_100;

	/*
	 * The Java map that holds the aggr values.
	 */
    protected Map<String, SerializableEcodeChainToValue> valueMapper;
    private int version;

    // Create an empty object used for write to stream. 
    public SerializableAggrValueCursor(  )
    {
    	// The linked map keeps insertion order, so serialize writes entries in the order they were
    	// put.
    	valueMapper = new LinkedHashMap<String, SerializableEcodeChainToValue>();
    }

    // Create an object used for read from stream. 
    public SerializableAggrValueCursor( DataInputStream din ) throws LinkedDataModelException
    {
		try
		{
			version = din.readInt( );

			// A plain HashMap is enough when reading because entries are found by name, but a
			// later serialize of this object may write them in a different order.
			valueMapper = new HashMap<String, SerializableEcodeChainToValue>();
			int size = din.readInt( );
			for ( int i = 0; i < size; i++ )
			{
				valueMapper.put( din.readUTF( ),
						new SerializableEcodeChainToValue( din ) );
			}
		}
		catch ( IOException ex )
		{
			throw new LinkedDataModelException( ex );
		}
    }

    public void setEdgeCursorContext( IEdgeCursor x, IEdgeCursor y ) throws LinkedDataModelException
    {
        // Every entry gets the same pair of cursors and takes from them only as many levels as its
        // own group levels say.
        Iterator iterator = valueMapper.values().iterator();
        while(iterator.hasNext())
        {
            SerializableEcodeChainToValue ecToValue = (SerializableEcodeChainToValue)(iterator.next());
            ecToValue.setEdgeCursorContext(x, y);
        }
    }

    public Object get( String aggrName ) throws LinkedDataModelException
    {
        return valueMapper.get(aggrName).getAggrValue();
    }

    public Object get( EcodeChain chain, String aggrName )
    {
        return valueMapper.get(aggrName).getAggrValue(chain);
    }

	public final void serialize( DataOutputStream dout )
			throws LinkedDataModelException
	{
		try
		{
			dout.writeInt( CURRENT_VERSION );

			dout.writeInt( valueMapper.size( ) );
			for ( Map.Entry<String, SerializableEcodeChainToValue> entry : valueMapper.entrySet( ) )
			{
				dout.writeUTF( entry.getKey( ) );
				entry.getValue( ).serialize( dout );
			}
		}
		catch ( IOException ex )
		{
			throw new LinkedDataModelException( ex );
		}
	}
}
