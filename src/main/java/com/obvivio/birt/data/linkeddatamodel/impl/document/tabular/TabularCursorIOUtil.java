/*
 * Encodes and decodes one stored tabular row. A written row is a starting-level byte, a flag byte
 * (128 for the encoding that allows nulls, 0 otherwise) and the leading values of the array. The
 * reader expects the caller to have consumed the level byte already and returns the byte after the
 * row, which is the next row's starting level. Both sides derive the value count from the starting
 * level the same way, so they must be given the same level.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.document.IOUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TabularCursorIOUtil
{
	public static void writeTabularCursorRow( DataOutputStream dout, int startingGroupLevel, IAggregationDefinition[][] group2Aggr, Object[] values, int[] types, boolean includeNull) throws LinkedDataModelException
	{	
		try
		{
			dout.write( startingGroupLevel );
			int groupInstanceIdLength = calculateGroupInstanceIdLength( startingGroupLevel, group2Aggr );
			// Value count is the array length minus calculateGroupInstanceIdLength and the
			// group2Aggr entries below the starting level; slots after it are neither written nor
			// read.
			int lengthOfInterest = values.length - groupInstanceIdLength;
			for ( int i=0; i<startingGroupLevel; i++ )
			{
				lengthOfInterest -= group2Aggr[i].length;
			}
			if (includeNull)
			{
				dout.write( 128 );
				for ( int i=0; i<lengthOfInterest; i++ )
				{
					IOUtility.writeObject(dout, values[i], types[i]);
				}
			}
			else
			{
				dout.write( 0 );
				for ( int i=0; i<lengthOfInterest; i++ )
				{
					IOUtility.writeNotNullObject(dout, values[i], types[i]);
				}
			}
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	protected static int calculateGroupInstanceIdLength(int startingGroupLevel,
			IAggregationDefinition[][] group2Aggr)
	{
		// Starting level 3 with group2Aggr of length 3 gives 1; level 1 gives -1, which is raised
		// to 0.
		int groupInstanceIdLength = startingGroupLevel >= group2Aggr.length ? group2Aggr.length - 2 : startingGroupLevel - 2;
		if ( groupInstanceIdLength<0 ) groupInstanceIdLength = 0 ;
		return groupInstanceIdLength;
	}

	public static int readTabularCursorRow( DataInputStream din, int startingGroupLevel, IAggregationDefinition[][] group2Aggr, Object[] values, int[] types ) throws LinkedDataModelException
	{
		try
		{
			int groupInstanceIdLength = calculateGroupInstanceIdLength( startingGroupLevel, group2Aggr );
			int lengthOfInterest =  values.length - groupInstanceIdLength;
			for ( int i=0; i<startingGroupLevel; i++ )
			{
				lengthOfInterest -= group2Aggr[i].length;
			}
			// Any flag byte other than 128 selects the not-null decoding.
			if (din.read() == 128)
			{
				for ( int i=0; i<lengthOfInterest; i++ )
				{
					values[i] = IOUtility.readObject(din, types[i], null);
				}
			}
			else
			{
				for ( int i=0; i<lengthOfInterest; i++ )
				{
					values[i] = IOUtility.readNotNullObject(din, types[i], null);
				}
			}
			// Returns -1 when the stream ends right after the row.
			return din.read( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
}
