/*
 * A column that can jump to the rows holding a given encoded value. It looks up the data set's
 * index for this column, takes the set of row positions for the code, narrows it to preSetIndex
 * when one is given, and installs an IndexFeedWithFilter over the result so iteration visits only
 * those rows. resetToTargetValue first turns the value into its code with getValueEcode. When no
 * row matches, both return false and leave the current feeder in place.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import it.uniroma3.mat.extendedset.intset.IntSet;

public class RandomAccessColumn extends BaseIteratableColumn implements
		IColumn, IRandomAccessColumn
{
	public RandomAccessColumn( IDataSet dataSet, int position )
			throws LinkedDataModelException
	{
		// Name and type come from the data set's dictionary at the same position, so position must
		// be valid there.
		this( new ColumnMeta( dataSet, dataSet.getDictionary( )
				.getColumnName( position ), dataSet.getDictionary( )
				.getColumnType( position ), position ) );
	}

	public RandomAccessColumn( IDataSet dataSet, int position, IntSet preSetIndex )
			throws LinkedDataModelException
	{
		this( new ColumnMeta( dataSet, dataSet.getDictionary( )
				.getColumnName( position ), dataSet.getDictionary( )
				.getColumnType( position ), position ), preSetIndex );
	}

	public RandomAccessColumn( IColumnMeta meta ) throws LinkedDataModelException
	{
		this( meta, null );
	}

	public RandomAccessColumn( IColumnMeta meta, IntSet preSetIndex )
			throws LinkedDataModelException
	{
		super( meta, preSetIndex );
	}

	@Override
	public boolean resetToTargetECode( int ecode )
			throws LinkedDataModelException
	{
		try
		{
			IntSet cs = dataSet.getIndex( meta ).getIndex( ecode );
			// Example: index rows {1,4,9} with preSetIndex {4,5,9} leaves {4,9}; with no
			// preSetIndex all of {1,4,9} are kept.
			cs = preSetIndex == null ? cs : preSetIndex.intersection( cs );
			if ( cs.isEmpty( ) )
			{
				// indexFeeder is not touched here, so the column keeps its previous feed.
				return false;
			}
			else
			{
				this.indexFeeder = new IndexFeedWithFilter( this, cs );
				return true;
			}
		}
		catch ( NullPointerException e )
		{
			// Any NullPointerException in the try, such as no index for this column or a null set
			// from the lookup, is reported as this error with the column name.
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.CannotFindIndexForJoinKey, getName( ) );
		}
	}

	@Override
	public boolean resetToTargetValue( Object value )
			throws LinkedDataModelException
	{
		try
		{
			IntSet cs = dataSet.getIndex( meta ).getIndex(
					getValueEcode( value ) );
			cs = preSetIndex == null ? cs : preSetIndex.intersection( cs );
			if ( cs.isEmpty( ) )
			{
				return false;
			}
			else
			{
				this.indexFeeder = new IndexFeedWithFilter( this, cs );
				return true;
			}
		}
		catch ( NullPointerException e )
		{
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.CannotFindIndexForJoinKey, getName( ) );
		}
	}

}
