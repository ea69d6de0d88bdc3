/*
 * Builds the column implementation that fits a column's metadata, with separate methods for
 * random, direct and sequential access. Each method reads the decorator type from IColumnMeta.
 * NONE, FORMULA, JOINED and PERSIST_FORMULA get the plain classes, and any other decorator gets
 * the Time* variant. The overloads that take filters fall back to the unfiltered ones when no
 * filter is given and reject formula columns. Otherwise they hand an IntSet pre-filter to the
 * column constructor.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.DirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.RandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.SequencialAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.ColumnMetaForPreAggr;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.DirectAccessColumnForPreAggr;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SelectorFilterUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.TimeSequencialAccessColumn;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.Collection;

public class ColumnFactory
{

	public static RandomAccessColumn createRandomAccessColumn(
			IColumnMeta columnMeta) throws LinkedDataModelException
	{
		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.NONE
				|| columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA
				|| columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED
				|| columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.PERSIST_FORMULA)
			return new RandomAccessColumn(columnMeta);
		else 
			return new TimeRandomAccessColumn(columnMeta);
	}
	
	public static RandomAccessColumn createRandomAccessColumn(
			IColumnMeta columnMeta, IntSet preFiltersMeta) throws LinkedDataModelException
	{
		// Only null counts as no filter here; an empty IntSet is passed on to the column
		// unchanged.
		if(preFiltersMeta == null)
			return createRandomAccessColumn(columnMeta);
		
		// Formula columns cannot take a pre-filter here and fail with IncorrectStatus, while the
		// collection overloads throw UnsupportedOperationException for the same case, so callers
		// see two different exceptions.
		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.IncorrectStatus);
		
		// PERSIST_FORMULA is not listed here, so with a filter it reaches the
		// TimeRandomAccessColumn constructor below, as does any other decorator apart from
		// FORMULA.
		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.NONE
				|| columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED)
			return new RandomAccessColumn(columnMeta, preFiltersMeta);

		return new TimeRandomAccessColumn(columnMeta,
				preFiltersMeta);
	}
	
	public static RandomAccessColumn createRandomAccessColumn(IColumnMeta columnMeta, Collection<ISelectorFilterDefinition> preFilters ) throws LinkedDataModelException
	{
		// A null collection and an empty one both mean no filtering and give the same column as
		// the one-argument overload.
		if(preFilters == null || preFilters.isEmpty())
			return createRandomAccessColumn(columnMeta);
		
		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.NONE
				|| columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED)
		{
			IntSet preIntSetFilter = SelectorFilterUtil
					.applyFilterToColumn(columnMeta, preFilters);
			return new RandomAccessColumn(columnMeta, preIntSetFilter);
		}
		
		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
		{
			throw new UnsupportedOperationException();
		}
		
		// The filter is computed only after FORMULA has been rejected, so an unsupported column
		// costs no filter work.
		IntSet preIntSetFilter = SelectorFilterUtil
				.applyFilterToColumn(columnMeta, preFilters);
		return new TimeRandomAccessColumn(columnMeta, preIntSetFilter);
	}
	
	public static IDirectAccessColumn createDirectAccessColumn(IColumnMeta meta) throws LinkedDataModelException
	{
		// Checked before the decorator type, so a pre-aggregation meta always gets
		// DirectAccessColumnForPreAggr whatever its decorator. Its values are loaded up front as
		// the double[] that getColumnData(meta, levelOffset) returns, with the meta's own position
		// passed as the level offset.
		if (meta instanceof ColumnMetaForPreAggr)
			return new DirectAccessColumnForPreAggr(
					meta,
					meta.getDataSet().getColumnData(meta, meta.getPosition()));

		if (meta.getDecorateType() == IColumnMeta.ColumnDecorator.NONE
				|| meta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA
				|| meta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED
				|| meta.getDecorateType() == IColumnMeta.ColumnDecorator.PERSIST_FORMULA)
			return new DirectAccessColumn(meta);
		else
			return	new TimeDirectAccessColumn(meta);
	}
	
	public static SequencialAccessColumn createSequencialAccessColumn(IColumnMeta meta) throws LinkedDataModelException
	{
		if (meta.getDecorateType() == IColumnMeta.ColumnDecorator.NONE
				|| meta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA
				|| meta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED
				|| meta.getDecorateType() == IColumnMeta.ColumnDecorator.PERSIST_FORMULA)
			return new SequencialAccessColumn(meta, null);
		else
			return new TimeSequencialAccessColumn(meta);
	}
	
	public static SequencialAccessColumn createSequencialAccessColumn(IColumnMeta columnMeta, Collection<ISelectorFilterDefinition> preFilters )throws LinkedDataModelException
	{
		// As in the random-access overload, a null or empty filter collection falls back to the
		// unfiltered column, and PERSIST_FORMULA with filters goes to TimeSequencialAccessColumn.
		if(preFilters == null || preFilters.isEmpty())
			return createSequencialAccessColumn(columnMeta);

		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.NONE
				|| columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.JOINED)
		{
			IntSet preIntSetFilter = SelectorFilterUtil
					.applyFilterToColumn(columnMeta, preFilters);
			return new SequencialAccessColumn(columnMeta, preIntSetFilter);
		}
		
		if (columnMeta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
		{
			throw new UnsupportedOperationException();
		}
		
		IntSet preIntSetFilter = SelectorFilterUtil
				.applyFilterToColumn(columnMeta, preFilters);
		return new TimeSequencialAccessColumn(columnMeta, preIntSetFilter);
		
	}
}
