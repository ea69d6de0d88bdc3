/*
 * Acts as a join-key column that stands for a formula data set and holds only one current row at a
 * time, rather than giving random access. Each resetToTargetECode or resetToTargetValue call
 * stores the current ecode or value, raises the one-shot next flag and advances the offset
 * counter. The next call after a reset returns true once. resetToTargetValue also fills a row in
 * formulaDataSet, unless the filter evaluator built by the four-argument constructor rejects it.
 * The static projectToLowersColumns wraps a left iterator so that it exposes the deepest column
 * each formula needs. Offset and ecode lookups all throw UnsupportedOperationException.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.JoinNode2LowerColumnProjection;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.FilterEvaluatorComposite;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.FilterEvaluatorFactory;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FormulaDataSetJoinKeyColumn implements IRandomAccessColumn
{
	private int type;

	/**
	 * Finds, for each data set, the referred column with the highest position across all formulas.
	 * Left is wrapped in a projection for that column only if left has a column of the same data
	 * set at a lower position that also sits before the data set's leafColumnStartingPosition. For
	 * example, formulas that refer to positions 1 and 3 of one data set keep position 3. A left
	 * column at position 0 below the leaf start then adds one projection to position 3.
	 */
	public static IFlatDataSetIterator projectToLowersColumns(
			IFlatDataSetIterator left, List<IFormula> formulas)
			throws LinkedDataModelException
	{
		// Maps each data set to its highest-position referred column. The comparison is strict, so
		// on a tie the first column seen stays.
		HashMap<IDataSet, IColumnMeta> dataSetToUsedColumn = new HashMap<IDataSet, IColumnMeta>();
		for (IFormula formula : formulas)
		{
			for (IColumnMeta meta : formula.getReferredColumn())
			{
				if (!dataSetToUsedColumn.containsKey(meta.getDataSet()))
				{
					dataSetToUsedColumn.put(meta.getDataSet(), meta);
					continue;
				}
				else
				{
					if (meta.getPosition() > dataSetToUsedColumn.get(
							meta.getDataSet())
							.getPosition())
					{
						dataSetToUsedColumn.put(meta.getDataSet(), meta);
					}
				}
			}
		}
		for (IColumnMeta meta : dataSetToUsedColumn.values())
		{
			// Columns are read from the current left, which may already be wrapped by an earlier
			// pass of this loop.
			IColumn[] columns = left.getColumns();
			for (IColumnMeta temp : columns)
			{
				if (temp.getDataSet().equals(meta.getDataSet())
						&& temp.getPosition() < meta.getPosition()
						&& temp.getPosition() < temp.getDataSet()
								.leafColumnStartingPosition())
				{
					left = new JoinNode2LowerColumnProjection(
							left,
							ColumnFactory.createSequencialAccessColumn(meta));
					// Stops after the first match, so each data set adds at most one projection.
					break;
				}
			}
		}
		return left;
	}

	public FormulaDataSetJoinKeyColumn(IFlatDataSetIterator left, int type,
			List<IFormula> formulas) throws LinkedDataModelException
	{
		this.type = type;
		this.formulaDataSet = new FormulaDataSetForSortAndFilter(formulas,
				left.getColumns());
	}

	/**
	 * Each filter's target column must be a ColumnMeta that carries a formula, or an
	 * IncorrectStatus exception is thrown. Each evaluator reads that formula's value through the
	 * getter held by formulaDataSet.
	 */
	public FormulaDataSetJoinKeyColumn(IFlatDataSetIterator left, int type,
			List<IFormula> formulas, Set<ISelectorFilterDefinition> filters)
			throws LinkedDataModelException
	{
		this(left, type, formulas);
		FilterEvaluatorComposite temp = new FilterEvaluatorComposite();
		for (ISelectorFilterDefinition filter : filters)
		{
			IFormula formula = ((ColumnMeta) filter.getTargetColumn())
					.getFormula();
			if (formula == null)
			{
				throw new LinkedDataModelException(
						com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException.ErrorCode.IncorrectStatus);
			}
			temp.register(FilterEvaluatorFactory.getEvaluator(filter,
					this.formulaDataSet
							.getFormulaValueGetter().get(formula)));
		}
		this.evaluator = temp;
	}

	/**
	 * Returns true only once after each successful reset and then clears the flag.
	 */
	public boolean next() throws LinkedDataModelException
	{
		if (next)
		{
			next = false;
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getCurrentECode() throws LinkedDataModelException
	{
		return currentEcode;
	}

	public Object getCurrentValue() throws LinkedDataModelException
	{
		return currentValue;
	}

	/**
	 * The counter starts at -1, so the first successful reset reports offset 0.
	 */
	public int getCurrentOffset() throws LinkedDataModelException
	{
		return count;
	}

	public boolean containsOffset(int index) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public int getECodeAtOffset(int offset) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public Object getValueAtEcode(int ecode) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public Object getValueAtOffset(int offset) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public int getValueEcode(Object value) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public boolean filtered() throws LinkedDataModelException
	{
		return evaluator != null;
	}

	public boolean isLeaf() throws LinkedDataModelException
	{
		return true;
	}

	public IDataSet getDataSet() throws LinkedDataModelException
	{
		return formulaDataSet;
	}

	public String getName() throws LinkedDataModelException
	{
		return this.toString();
	}

	protected FormulaDataSetForSortAndFilter formulaDataSet;

	private int count = -1;
	private Object currentValue;
	private int currentEcode;

	protected boolean next;

	private IFilterEvaluator evaluator;

	public int getDataType() throws LinkedDataModelException
	{
		return this.type;
	}

	public String getQualifiedName() throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	public int getPosition() throws LinkedDataModelException
	{
		return 0;
	}

	public IColumnMeta.ColumnDecorator getDecorateType() throws LinkedDataModelException
	{
		return IColumnMeta.ColumnDecorator.NONE;
	}

	public IColumnMeta getMeta() throws LinkedDataModelException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores only the ecode. No filter is checked and no formula row is filled here.
	 */
	public boolean resetToTargetECode(int ecode)
			throws LinkedDataModelException
	{
		this.currentEcode = ecode;
		next = true;
		count++;
		return true;
	}

	/**
	 * When the evaluator rejects, the stored value and the counter stay as they were and next
	 * reports false. Otherwise the value is stored, the counter advances and the formula data set
	 * fills a row.
	 */
	public boolean resetToTargetValue(Object value)
			throws LinkedDataModelException
	{
		if ((evaluator != null) && !evaluator.accept())
		{
			next = false;
			return false;
		}
		else
		{
			this.currentValue = value;
			next = true;
			count++;
			this.formulaDataSet.populateARow();
			return true;
		}
	}

	public int size()
	{
		return -1;
	}

	public void finish() throws LinkedDataModelException
	{
		formulaDataSet.finish();
	}
}
