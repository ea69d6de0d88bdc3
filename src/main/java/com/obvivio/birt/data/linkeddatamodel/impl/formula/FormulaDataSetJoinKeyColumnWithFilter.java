/*
 * Builds the same composite filter evaluator as the four-argument parent constructor, using each
 * filter's target-column formula. It applies that evaluator after the parent's reset has run.
 * Because the evaluator lives in this class's own field, the parent's evaluator stays null and the
 * parent's resetToTargetValue does no filtering of its own. On both reset paths the result and the
 * next flag follow the evaluator's answer.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.FilterEvaluatorComposite;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.FilterEvaluatorFactory;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.IFilterEvaluator;

import java.util.List;
import java.util.Set;

public class FormulaDataSetJoinKeyColumnWithFilter extends
		FormulaDataSetJoinKeyColumn
{
	public FormulaDataSetJoinKeyColumnWithFilter(IFlatDataSetIterator left,
			int type, List<IFormula> formulas,
			Set<ISelectorFilterDefinition> filters)
			throws LinkedDataModelException
	{
		super(left, type, formulas);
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
	 * This field is separate from the parent's private evaluator.
	 */
	private IFilterEvaluator evaluator;

	@Override
	public boolean filtered() throws LinkedDataModelException
	{
		return true;
	}

	@Override
	public boolean resetToTargetECode(int ecode)
			throws LinkedDataModelException
	{
		// The parent has already advanced the offset counter, so a rejected ecode still uses up an
		// offset.
		boolean result = super.resetToTargetECode(ecode);
		if (result)
		{
			if (evaluator.accept())
			{
				next = true;
				return true;
			}
			else
			{
				next = false;
				return false;
			}
		}
		else
		{
			next = false;
			return false;
		}
	}

	@Override
	public boolean resetToTargetValue(Object value)
			throws LinkedDataModelException
	{
		// The parent has already filled the formula row, so the evaluator tests the values of the
		// row just set.
		boolean result = super.resetToTargetValue(value);
		if (result)
		{
			if (evaluator.accept())
			{
				next = true;
				return true;
			}
			else
			{
				next = false;
				return false;
			}
		}
		else
		{
			next = false;
			return false;
		}
	}
}
