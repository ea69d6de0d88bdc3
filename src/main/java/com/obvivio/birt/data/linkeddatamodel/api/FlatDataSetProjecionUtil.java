/*
 * Wraps a flat iterator so that, for each data set named in the targets, rows are projected down
 * to the deepest requested column whenever one of the iterator's own non-leaf columns for that
 * data set has a smaller position.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.JoinNode2LowerColumnProjection;

import java.util.HashMap;
import java.util.Map;

public class FlatDataSetProjecionUtil
{
	/**
	 * @param targets not null
	 */
	public static IFlatDataSetIterator project2LowerColumns(
			IFlatDataSetIterator flatDataSet, IColumnMeta[] targets)
			throws LinkedDataModelException
	{
		//find the lowest target columns
		IColumn[] originalColumns = flatDataSet.getColumns();
		Map<IDataSet, IColumnMeta> dataSetToLowestColumn = new HashMap<IDataSet, IColumnMeta>();
		for (IColumnMeta meta : targets)
		{
			if (dataSetToLowestColumn.containsKey(meta.getDataSet()))
			{
				// Keeps the largest position per data set; targets at positions 1 and 3 of the
				// same data set leave only the one at 3.
				if (meta.getPosition() > dataSetToLowestColumn.get(
						meta.getDataSet()).getPosition())
					dataSetToLowestColumn.put(meta.getDataSet(), meta);
			} else
				dataSetToLowestColumn.put(meta.getDataSet(), meta);
		}

		for (IColumnMeta target : dataSetToLowestColumn.values())
		{
			for (IColumn originalColumn : originalColumns)
			{
				if (originalColumn.isLeaf())
					continue;

				// The original column array is read once before the loops. Each matching non-leaf
				// column with a smaller position adds another JoinNode2LowerColumnProjection layer
				// around the current iterator.
				if (dataSetEqual(target, originalColumn))
				{
					if (target.getPosition() > originalColumn.getPosition())
					{
						flatDataSet = new JoinNode2LowerColumnProjection(
								flatDataSet,
								ColumnFactory.createSequencialAccessColumn(target));
					}
				}
			}
		}
		return flatDataSet;
	}

	private static boolean dataSetEqual(IColumnMeta target, IColumn originalColumn) throws LinkedDataModelException
	{
		// Identity is checked first, so two null data sets count as equal. If just one is null
		// they differ; otherwise equals decides.
		if( target.getDataSet() == originalColumn.getDataSet())
			return true;
		
		if(target.getDataSet() == null || originalColumn.getDataSet() == null)
			return false;
		
		return target.getDataSet().equals(originalColumn.getDataSet());
	}
}
