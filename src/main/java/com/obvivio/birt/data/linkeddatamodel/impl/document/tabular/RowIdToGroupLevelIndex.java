/*
 * Keeps fixed five-byte records in a random-access stream: a four-byte row id followed by one byte
 * holding the break group level. write appends a record and read reads the next one.
 * readNearestStartGroupLevel binary-searches the records by row id, then walks backwards to find,
 * for each group level, the row id where the current group instance started. The search assumes
 * the records were written in ascending row id order.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.tabular;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.io.IOException;

import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;

public class RowIdToGroupLevelIndex
{
	public static void write( RAOutputStream stream, int rowId, int groupLevel ) throws LinkedDataModelException
	{
		try
		{
			stream.writeInt( rowId );
			// Only one byte is written, so the level must fit in a byte to round-trip.
			stream.write( groupLevel );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	public static void read( RAInputStream stream, int[] rowIdAndBreakGroupLevel ) throws LinkedDataModelException
	{
		try
		{
			rowIdAndBreakGroupLevel[0] = stream.readInt( );
			// read returns -1 at the end of the stream.
			rowIdAndBreakGroupLevel[1] = stream.read( );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	/**
	 * Function to read the nearest smaller-or-equal group level instance.
	 * 
	 * @throws LinkedDataModelException
	 */
	public static int[] readNearestStartGroupLevel( RAInputStream stream, int rowId, int numberOfGroup )
			throws LinkedDataModelException
	{
		try
		{
			int nearest = findNearestIndex( stream, rowId );
			
			if(nearest < 0)
			{
				//Consider negative insertion point according to javadoc of Arrays.binarySearch
				nearest = (nearest + 1)*-1;
				nearest -= 1;
			}
			
			int[] result = new int[numberOfGroup];
			
			int missingGroupLevel = getBreakGroupLevel( stream, nearest );
			int tempRowId = getRowId( stream, nearest );
			
			// The nearest record starts every group at or below its break level, so it fills
			// result from breakLevel-1 to the last index.
			for(int i=numberOfGroup-1;i >= missingGroupLevel - 1 && i >= 0; i-- )
			{
				result[i] = tempRowId;
			}
			
			missingGroupLevel --;
			
			// Walks back over earlier records; a record whose break level is no greater than the
			// first still-missing level fills the levels between them, and the walk stops once all
			// levels are filled or the first record is passed.
			while(--nearest>=0 && missingGroupLevel > 0)
			{
				int breakGroupLevel = getBreakGroupLevel( stream, nearest );
				if(missingGroupLevel >= breakGroupLevel)
				{
					int temp = getRowId( stream, nearest );
					for(int i=missingGroupLevel-1;i>=breakGroupLevel-1 && i>=0;i--)
					{
						result[i] = temp;
					}
					
					missingGroupLevel = breakGroupLevel - 1;
				}
			}
			
			return result;
			
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	private static int findNearestIndex(RAInputStream stream, int rowId) throws IOException //Binary search
	{
		int low = 0;
		// The record count is the stream length divided by the five-byte record size.
		int high = (int)(stream.length( )/5 - 1);
		
		while(low<=high)
		{
			int mid = (low + high) >>>1;
			int midVal = getRowId( stream, mid );
		    int cmp = midVal - rowId;

		    if(cmp < 0)
		    	low = mid+1;
		    else if(cmp > 0)
		    	high = mid - 1;
		    else
		    	return mid; //Object found
		}
		
		return -(low+1);
	}
	
	private static int getRowId( RAInputStream stream, int index ) throws IOException
	{
		// Multiplying by 5L gives a long offset, so large indices do not overflow int.
		stream.seek( index * 5L );
		return stream.readInt( );
	}
	
	private static int getBreakGroupLevel( RAInputStream stream, int index ) throws IOException
	{
		stream.seek( index * 5L);
		stream.readInt( );
		return stream.read( );
	}
}
