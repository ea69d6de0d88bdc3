/*
 * Presents another column getter's data restricted to a list of row positions: for each column
 * meta it fetches the source's full int array and wraps it in a ProjectedColumnDataGetter, which
 * picks source[projectedOffset[i]] for each i. Per-meta getters are cached in a map guarded by a
 * lock, and each getter builds its array once, on first use. project wraps this getter again, so
 * projections chain. coverDataSet is passed straight to the source.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.HashMap;
import java.util.Map;

class ProjectedJoinDataSetColumnGetter implements IJoinDataSetColumnGetter
{
	private int[] projectedOffset;
	private IJoinDataSetColumnGetter sourceGetter;
	private Map<IColumnMeta, IColumnDataGetter> data;

	ProjectedJoinDataSetColumnGetter(
			int[] projectedOffset,
			IJoinDataSetColumnGetter sourceGetter )
	{
		this.projectedOffset = projectedOffset;
		this.sourceGetter = sourceGetter;
		this.data = new HashMap<IColumnMeta, IColumnDataGetter>( );
	}

	@Override
	public int[] get( IColumnMeta meta ) throws LinkedDataModelException
	{
		IColumnDataGetter getter;
		// The check and the put share one lock, so concurrent callers for the same meta end up
		// with the same cached getter.
		synchronized ( this.data )
		{
			if ( !this.data.containsKey( meta ) )
			{
				// The source array is fetched only when the meta is first seen; if the source
				// throws, nothing is cached for that meta.
				this.data.put( meta,
						new ProjectedColumnDataGetter( projectedOffset,
								this.sourceGetter.get( meta ) ) );
			}
			getter = this.data.get( meta );
		}
		return getter.getData( );
	}

	@Override
	public IJoinDataSetColumnGetter project( int[] filtered )
			throws LinkedDataModelException
	{
		// The new getter reads this getter's projected arrays, so filtered holds positions within
		// the current projection, not within the original rows.
		return new ProjectedJoinDataSetColumnGetter( filtered, this );
	}

	private class ProjectedColumnDataGetter implements IColumnDataGetter
	{
		private int[] filter;
		private int[] source;
		private int[] data;

		public ProjectedColumnDataGetter( int[] filter, int[] source )
		{
			this.filter = filter;
			this.source = source;
		}

		@Override
		public int[] getData( ) throws LinkedDataModelException
		{
			// Built lazily and then returned as the same array, so a caller that writes into it
			// changes what later reads see.
			if ( this.data == null )
			{
				this.data = new int[this.filter.length];
				for ( int i = 0; i < this.filter.length; i++ )
				{
					// Example: filter {2,0} over source {7,8,9} gives {9,7}; each filter value
					// must be a valid index into source.
					this.data[i] = this.source[this.filter[i]];
				}
			}
			return this.data;
		}
	}

	@Override
	public boolean coverDataSet( IDataSet dataSet, int position )
			throws LinkedDataModelException
	{
		return this.sourceGetter.coverDataSet( dataSet, position );
	}
}
