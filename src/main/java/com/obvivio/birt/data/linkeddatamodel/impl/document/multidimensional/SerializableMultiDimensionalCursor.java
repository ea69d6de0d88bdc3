/*
 * Saves a multidimensional cursor's x and y edge data sets and its aggregate value cursor into one
 * archive stream named after the query id, and restores them from it. The stream holds a version
 * int and then, for x, y and the aggregate cursor in that order, a presence boolean followed by
 * that part's serialized form only when it is true. The reading constructor loads these parts
 * first, closes the stream, and only then calls the parent's init with them.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILinkedDataModelCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.MultiDimensionalCursor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.RAInputStream;
import org.eclipse.birt.core.archive.RAOutputStream;

public class SerializableMultiDimensionalCursor extends MultiDimensionalCursor
{

	private final static int VERSION_100 = 1;
	private final static int CURRENT_VERSION = VERSION_100;
	/**
	 * Appended to the query id to form the stream name, e.g. query id "q1" gives
	 * "q1/MDCursorData".
	 */
	protected final static String DATA_STREAM_POST_FIX = "MDCursorData";
	private int version;
	
	/**
	 * Kept with their serializable type so that serialize can call their own serialize method.
	 */
	private SerializableEdgeCursorDataSet xDataSet;
	private SerializableEdgeCursorDataSet yDataSet;
	
	public SerializableMultiDimensionalCursor( SerializableEdgeCursorDataSet x,
			SerializableEdgeCursorDataSet y, SerializableAggrValueCursor aggrValueCursor,
			IMultiDimensionalQuery mdQuery  ) throws LinkedDataModelException
	{
		super( x, y, aggrValueCursor, mdQuery );
		xDataSet = x;
		yDataSet = y;
	}
	
	/**
	 * Restores a cursor written by serialize for the same query id; throws
	 * InexistReportDocumentStream when the archive has no such stream.
	 */
	public SerializableMultiDimensionalCursor( IDocArchiveReader reader,
			IMultiDimensionalQuery mdQuery ) throws LinkedDataModelException
	{
		try
		{
			String streamId = getDataStreamName( mdQuery );
			
			if(!reader.exists( streamId ))
			{
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.InexistReportDocumentStream, streamId );
			}
			
			RAInputStream in = reader.getInputStream( streamId);
			DataInputStream din = new DataInputStream( in );
			try
			{
			
			version = din.readInt( );
			

			// Each flag is read in the same order serialize wrote it; a part whose flag is false
			// stays null and is passed to init as null.
			boolean hasX = din.readBoolean( );
			if(hasX)
			{
				xDataSet = new SerializableEdgeCursorDataSet( din );
			}
			
			
			boolean hasY = din.readBoolean( );
			if(hasY)
			{
				yDataSet = new SerializableEdgeCursorDataSet( din );
			}
			
			boolean hasAggr = din.readBoolean( );
			if(hasAggr)
			{
				// Assigns the inherited aggrValueCursor field directly, so init receives the
				// restored cursor.
				aggrValueCursor = new SerializableAggrValueCursor(din);
			}
			
			}
			finally
			{
				// The stream is closed before init, also when reading stopped part way.
				din.close( );
			}
			
			// init runs only after every part is read, because it needs the complete x, y and
			// aggregate data.
			super.init( xDataSet, yDataSet, aggrValueCursor, mdQuery );
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	public void serialize( IDocArchiveWriter writer,
			IMultiDimensionalQuery mdQuery ) throws LinkedDataModelException
	{
		try
		{
			String streamId = getDataStreamName( mdQuery );
			// Any existing stream of this name is dropped before a new one is created under the
			// same id.
			if(writer.exists( streamId ))
			{
				writer.dropStream( streamId );
			}
			RAOutputStream out = writer.createOutputStream( streamId );
			DataOutputStream dout = new DataOutputStream( out );
			try
			{
			
			dout.writeInt( CURRENT_VERSION ); //Version
			dout.writeBoolean( xDataSet != null ); //write whether has x dataset
			if(xDataSet != null)
			{
				xDataSet.serialize( dout );
			}
			
			dout.writeBoolean( yDataSet != null );  //write whether has y dataset
			if(yDataSet != null)
			{
				yDataSet.serialize( dout );
			}
			
			dout.writeBoolean( aggrValueCursor != null ); //write whether has aggr value cursor
			if(aggrValueCursor != null)
			{
				aggrValueCursor.serialize( dout );
			}
			}
			finally
			{
				// The stream is closed in finally, so it is released even when a part fails to
				// serialize.
				dout.close( );
			}
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}
	
	private String getDataStreamName( IMultiDimensionalQuery query )
	{
		return new StringBuilder( ).append( query.getQueryId( ) ).append( "/" )
				.append( DATA_STREAM_POST_FIX )
				.toString( );
	}
	
	/**
	 * Cursors restored from a document provide no subquery cursors; this always returns null.
	 */
	public ILinkedDataModelCursor getSubqueryCursor( String subqueryId )
			throws LinkedDataModelException
	{
		return null;
	}
	
	
}
