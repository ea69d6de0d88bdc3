package com.obvivio.birt.data.linkeddatamodel.impl.document;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.util.IOUtil;

/**
 *  Utility class used for reading and writing basic types.
 */
public class IOUtility
{
	/**
	 * Reads an object from the input stream.
	 * @param dis Input stream where data are read.
	 * @param type The data type of the object.
	 * @param classLoader Class loader used for loading Java classes.
	 * @return The object read.
	 * @throws IOException if an I/O error occurs. 
	 */
	public static Object readObject( DataInputStream dis, int type, ClassLoader classLoader )
			throws IOException, LinkedDataModelException
	{
		try
		{
			Object value = null;
			
			// The leading byte is 0 for null; bit 0 is set for
			// non-null values.
			char c = (char) dis.read( );
			if ( c == 0 ) // value is null 
				return null;

			if ( type == DataType.INTEGER_TYPE )
			{
				value = dis.readInt( );
			}
			else if ( type == DataType.DOUBLE_TYPE )
			{
				value = new Double( dis.readDouble( ) );
			}
			else if ( type == DataType.DECIMAL_TYPE )
			{
				value = new BigDecimal( dis.readUTF( ) );
			}
			else if ( type == DataType.SQL_TIME_TYPE )
			{
				value = new java.sql.Time( dis.readLong( ) );
			}
			else if ( type == DataType.DATE_TYPE )
			{
				value = new java.util.Date( dis.readLong( ) );
			}
			else if ( type == DataType.SQL_DATE_TYPE )
			{
				value = new java.sql.Date( dis.readLong( ) );
			}
			else if ( type == DataType.SQL_TIME_TYPE )
			{
				value = new java.sql.Time( dis.readLong( ) );
			}
			else if ( type == DataType.BOOLEAN_TYPE)
			{
				value = dis.readBoolean( );
			}
			else if ( type == DataType.STRING_TYPE)
			{
				value = IOUtil.readString( dis );
			}
			else if ( type == DataType.BLOB_TYPE
					|| type == DataType.BINARY_TYPE )
			{
				int len = c >> 1;
				if ( len >= 127 )
				{
					len = IOUtil.readInt( dis );
				}
				byte[] bytes = new byte[len];
				dis.readFully( bytes );
				value = bytes;
			}
			else if ( type == DataType.JAVA_OBJECT_TYPE || type == DataType.UNKNOWN_TYPE || type == DataType.ANY_TYPE )
			{
				value = IOUtil.readObject( dis , classLoader );
			}
			else
			{
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedDataType, type );
			}

			return value;
		}
		catch (IOException ex)
		{
			if ( ex instanceof EOFException )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.EOFException, ex );
			throw new LinkedDataModelException( ex );
		}
	}

	/**
	 * Writes an object into the output stream.
	 * @param dos Output stream into which data are written out.
	 * @param obj Object to write out.
	 * @param type Data type of the object.
	 * @throws IOException
	 * @throws LinkedDataModelException
	 */
	public static void writeObject( DataOutputStream dos, Object obj, int type )
			throws IOException, LinkedDataModelException
	{
		try
		{
			if ( obj == null )
			{
				char c = 0;
				dos.write( c );
				return;
			}

			// The leading byte is 0 for null; bit 0 is set for
			// non-null values.
			char c = 1;
			if ( type == DataType.INTEGER_TYPE )
			{
				dos.write( c );
				dos.writeInt( ( (Integer) obj ).intValue( ) );
			}
			else if ( type == DataType.DOUBLE_TYPE )
			{
				dos.write( c );
				dos.writeDouble( ( (Double) obj ).doubleValue( ) );
			}
			else if ( type == DataType.DECIMAL_TYPE )
			{
				dos.write( c );
				dos.writeUTF( ( (BigDecimal) obj ).toString( ) );
			}
			else if ( type == DataType.DATE_TYPE )
			{
				dos.write( c );
				dos.writeLong( ( (java.util.Date) obj ).getTime( ) );
			}
			else if ( type == DataType.SQL_DATE_TYPE )
			{
				dos.write( c );
				dos.writeLong( ( (java.sql.Date) obj ).getTime( ) );
			}
			else if ( type == DataType.SQL_TIME_TYPE )
			{
				dos.write( c );
				dos.writeLong( ( (java.sql.Time) obj ).getTime( ) );
			}
			else if ( type == DataType.BOOLEAN_TYPE )
			{
				dos.write( c );
				dos.writeBoolean( ( (Boolean) obj ).booleanValue( ) );
			}
			else if ( type == DataType.STRING_TYPE )
			{
				dos.write( c );
				IOUtil.writeString( dos, obj.toString( ) );
			}
			else if ( type == DataType.BLOB_TYPE
					|| type == DataType.BINARY_TYPE )
			{
				// short lengths are packed into the leading byte
				byte[] bs = (byte[]) obj;
				int len = bs.length;
				if ( len < 127 )
				{
					c |= ( len << 1 );
					dos.write( c );
				}
				else
				{
					c |= ( 127 << 1 );
					dos.write( c );
					IOUtil.writeInt( dos, bs.length );
				}
				dos.write( (byte[]) obj );
			}
			else if ( type == DataType.JAVA_OBJECT_TYPE || type == DataType.UNKNOWN_TYPE || type == DataType.ANY_TYPE )
			{
				if (!(obj instanceof Serializable))
				{
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedDataType, type );
				}
				dos.write( c );
				IOUtil.writeObject( dos, obj );
			}
			else
			{
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedDataType, type );
			}
		}
		catch ( IOException e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/**
	 * Reads a not null object from the input stream.
	 * @param dis Input stream where data are read.
	 * @param type The data type of the object.
	 * @param classLoader Class loader used for loading Java classes.
	 * @return The object read.
	 * @throws LinkedDataModelException if an I/O error occurs. 
	 */
	public static Object readNotNullObject( DataInputStream dis, int type, ClassLoader classLoader )
			throws LinkedDataModelException
	{
		try
		{
			Object value = null;
			if ( type == DataType.INTEGER_TYPE )
			{
				value = dis.readInt( );
			}
			else if ( type == DataType.DOUBLE_TYPE )
			{
				value = new Double( dis.readDouble( ) );
			}
			else if ( type == DataType.DECIMAL_TYPE )
			{
				value = new BigDecimal( dis.readUTF( ) );
			}
			else if ( type == DataType.SQL_TIME_TYPE )
			{
				value = new java.sql.Time( dis.readLong( ) );
			}
			else if ( type == DataType.DATE_TYPE )
			{
				value = new java.util.Date( dis.readLong( ) );
			}
			else if ( type == DataType.SQL_DATE_TYPE )
			{
				value = new java.sql.Date( dis.readLong( ) );
			}
			else if ( type == DataType.SQL_TIME_TYPE )
			{
				value = new java.sql.Time( dis.readLong( ) );
			}
			else if ( type == DataType.BOOLEAN_TYPE)
			{
				value = dis.readBoolean( );
			}
			else if ( type == DataType.STRING_TYPE)
			{
				value = IOUtil.readString( dis );
			}
			else if ( type == DataType.BLOB_TYPE
					|| type == DataType.BINARY_TYPE )
			{
				int len = IOUtil.readInt( dis );
				byte[] bytes = new byte[len];
				dis.readFully( bytes );
				value = bytes;
			}
			else if ( type == DataType.JAVA_OBJECT_TYPE || type == DataType.UNKNOWN_TYPE || type == DataType.ANY_TYPE )
			{
				value = IOUtil.readObject( dis , classLoader );
			}
			else
			{
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedDataType, type );
			}

			return value;
		}
		catch (IOException ex)
		{
			if ( ex instanceof EOFException )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.EOFException, ex );
			throw new LinkedDataModelException( ex );
		}
	}

	/**
	 * Writes a not null object into the output stream.
	 * @param dos Output stream into which data are written out.
	 * @param obj Object to write out.
	 * @param type Data type of the object.
	 * @throws LinkedDataModelException
	 */
	public static void writeNotNullObject( DataOutputStream dos, Object obj, int type )
			throws LinkedDataModelException
	{
		try
		{
			// obj is expected to be non-null
			obj = DataTypeUtil.convert( obj, type );
			if ( type == DataType.INTEGER_TYPE )
			{
				dos.writeInt( ( (Integer) obj ).intValue( ) );
			}
			else if ( type == DataType.DOUBLE_TYPE )
			{
				dos.writeDouble( ( (Double) obj ).doubleValue( ) );
			}
			else if ( type == DataType.DECIMAL_TYPE )
			{
				dos.writeUTF( ( (BigDecimal) obj ).toString( ) );
			}
			else if ( type == DataType.DATE_TYPE )
			{
				dos.writeLong( ( (java.util.Date) obj ).getTime( ) );
			}
			else if ( type == DataType.SQL_DATE_TYPE )
			{
				dos.writeLong( ( (java.sql.Date) obj ).getTime( ) );
			}
			else if ( type == DataType.SQL_TIME_TYPE )
			{
				dos.writeLong( ( (java.sql.Time) obj ).getTime( ) );
			}
			else if ( type == DataType.BOOLEAN_TYPE )
			{
				dos.writeBoolean( ( (Boolean) obj ).booleanValue( ) );
			}
			else if ( type == DataType.STRING_TYPE )
			{
				IOUtil.writeString( dos, obj.toString( ) );
			}
			else if ( type == DataType.BLOB_TYPE
					|| type == DataType.BINARY_TYPE )
			{
				byte[] bs = (byte[]) obj;
				IOUtil.writeInt( dos, bs.length );
				dos.write( (byte[]) obj );
			}
			else if ( type == DataType.JAVA_OBJECT_TYPE || type == DataType.UNKNOWN_TYPE || type == DataType.ANY_TYPE )
			{
				if (!(obj instanceof Serializable))
				{
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedDataType, type );
				}
				IOUtil.writeObject( dos, obj );
			}
			else
			{
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.UnsupportedDataType, type );
			}
		}
		catch ( Exception e )
		{
			throw new LinkedDataModelException( e );
		}
	}

	/**
	 * Reads a 2-D int array.
	 * @param din Input stream 
	 * @return Two dimension integer[][] object.
	 */
	public static int[][] read2dIntArray( DataInputStream din )
			throws LinkedDataModelException
	{
		try
		{
			int length = din.readInt( );
			int[][] result = new int[length][];
			for ( int i = 0; i < length; i++ )
			{
				result[i] = readIntArray( din );
			}
			return result;
		}
		catch (IOException ex)
		{
			if ( ex instanceof EOFException )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.EOFException, ex );
			throw new LinkedDataModelException( ex );
		}
	}

	/**
	 * Writes a 2-D int array.
	 * @param dout Output stream
	 * @param value Two dimension integer[][] object.
	 */
	public static void write2dIntArray( DataOutputStream dout, int[][] value )
			throws LinkedDataModelException
	{
		try
		{
			dout.writeInt( value.length );
			for ( int i = 0; i < value.length; i++ )
			{
				writeIntArray( dout, value[i] );
			}
		}
		catch ( IOException ex )
		{
			throw new LinkedDataModelException( ex );
		}
	}

	/**
	 * Reads an int array.
	 * @param din Input stream 
	 * @return Integer array.
	 */
	public static int[] readIntArray( DataInputStream din )
			throws LinkedDataModelException
	{
		try
		{
			int length = din.readInt( );
			int[] result = new int[length];
			for ( int i = 0; i < length; i++ )
			{
				result[i] = din.readInt( );
			}
			return result;
		}
		catch (IOException ex)
		{
			if ( ex instanceof EOFException )
				throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.EOFException, ex );
			throw new LinkedDataModelException( ex );
		}
	}

	/**
	 * Writes an int array.
	 * @param dout Output stream
	 * @param value Integer array
	 */
	public static void writeIntArray( DataOutputStream dout, int[] value )
			throws LinkedDataModelException
	{
		try
		{
			dout.writeInt( value.length );
			for ( int i = 0; i < value.length; i++ )
			{
				dout.writeInt( value[i] );
			}
		}
		catch ( IOException ex )
		{
			throw new LinkedDataModelException( ex );
		}
	}
}
