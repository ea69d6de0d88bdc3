/*
 * Wraps another formula and changes only its result. Name, referred columns and aggregations,
 * value getters, data set and position all pass through to the wrapped formula. As a result,
 * anything that sets up the wrapper also sets up the wrapped formula's evaluation. evaluate
 * converts the wrapped result to a date with DataTypeUtil.toDate and returns what the
 * time-dimension decorator makes of it. The reported data type is fixed at integer, whatever the
 * wrapped formula's type is.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.timedimension.ITimeDimensionDecorator;

import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class TimeDecoratorFormula implements IFormula
{
	private IFormula formula;
	private ITimeDimensionDecorator decorator;

	public TimeDecoratorFormula(IFormula formula,
			ITimeDimensionDecorator decorator)
	{
		super();
		this.formula = formula;
		this.decorator = decorator;
	}

	public String getName() throws LinkedDataModelException
	{
		return this.formula.getName();
	}

	/**
	 * This is fixed rather than taken from the wrapped formula, because evaluate returns the
	 * decorator's output, not the wrapped result.
	 */
	public int getDataType() throws LinkedDataModelException
	{
		return DataType.INTEGER_TYPE;
	}

	public List<IColumnMeta> getReferredColumn()
			throws LinkedDataModelException
	{
		return this.formula.getReferredColumn();
	}

	public List<IAggregationDefinition> getReferredAggregation()
			throws LinkedDataModelException
	{
		return this.formula.getReferredAggregation();
	}

	public IValueGetter getValueGetter(IColumnMeta meta)
			throws LinkedDataModelException
	{
		return this.formula.getValueGetter(meta);
	}

	public IValueGetter getValueGetter(IAggregationDefinition aggr)
			throws LinkedDataModelException
	{
		return this.formula.getValueGetter(aggr);
	}

	/**
	 * Getters set on the wrapper are stored in the wrapped formula, which is where evaluate reads
	 * them.
	 */
	public void setValueGetter(IColumnMeta meta, IValueGetter getter)
			throws LinkedDataModelException
	{
		this.formula.setValueGetter(meta, getter);
	}

	public void setValueGetter(IAggregationDefinition meta, IValueGetter getter)
			throws LinkedDataModelException
	{
		this.formula.setValueGetter(meta, getter);
	}

	/**
	 * A BirtException raised while converting or decorating is rethrown as a
	 * LinkedDataModelException.
	 */
	public Object evaluate() throws LinkedDataModelException
	{
		try
		{
			return this.decorator.decorate(DataTypeUtil.toDate(this.formula
					.evaluate()));
		}
		catch (BirtException e)
		{
			throw LinkedDataModelException.wrap(e);
		}
	}

	public void setDataSet(IDataSet dataSet) throws LinkedDataModelException
	{
		this.formula.setDataSet(dataSet);
	}

	public IDataSet getDataSet() throws LinkedDataModelException
	{
		return this.formula.getDataSet();
	}

	public void setPosition(int position) throws LinkedDataModelException
	{
		this.formula.setPosition(position);
	}

	public int getPosition() throws LinkedDataModelException
	{
		return this.formula.getPosition();
	}
}
