/*
 * A string-typed formula that joins the current values of several columns into one composite key.
 * It takes as its base and position the column with the greatest position, and counts two
 * instances equal when they refer to the same columns in any order.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;

public class MultiKeyFormula extends BaseFormula
{
	private IColumnMeta base;

	public MultiKeyFormula(String name, List<IColumnMeta> columns)
			throws LinkedDataModelException
	{
		super(name, DataType.STRING_TYPE, columns, new ArrayList());
		int position = 0;
		// the column with the highest position becomes the base
		for (IColumnMeta column : columns)
		{
			// The strict comparison keeps the first of tied columns; if no position is above 0,
			// base stays null and the position set is 0.
			if (column.getPosition() <= position)
				continue;
			position = column.getPosition();
			this.base = column;
		}
		super.setPosition(position);
	}

	public Object evaluate() throws LinkedDataModelException
	{
		// composite key: each column value followed by a separator
		String result = "";
		for (IColumnMeta meta : this.referredColumn)
		{
			// For columns holding 7 and "x" the key is "7_$_x_$_"; a null value appears as "null".
			result = result + this.columnValueGetters.get(meta).get() + "_$_";
		}
		return result;
	}

	public boolean equals(Object o)
	{
		try
		{
			if (!(o instanceof MultiKeyFormula))
				return false;
			MultiKeyFormula other = (MultiKeyFormula) o;
			// Size plus containsAll makes the match independent of order, so formulas over [a, b]
			// and [b, a] are equal; any checked exception from the lookup is rethrown unchecked.
			if (other.getReferredColumn().size() != getReferredColumn().size())
				return false;
			return other.getReferredColumn().containsAll(getReferredColumn());
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public IColumnMeta getBase()
	{
		return this.base;
	}
}
