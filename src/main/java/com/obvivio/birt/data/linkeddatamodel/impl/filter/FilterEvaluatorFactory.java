/*
 * Builds filter evaluators from filter definitions. One overload serves the top and bottom
 * operators, turning operand 0 into a row count for NFilterEvaluator. The other maps each
 * comparison operator to its evaluator class and first converts operands to the target's data type
 * through FilterOperandUtil. The two-argument overload passes a null operand array, so operands
 * come from the definition.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IAggregationFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaWithAggregationFilterDefinition;

import java.util.Set;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class FilterEvaluatorFactory
{

	/**
	 * Handles only TOP_N, BOTTOM_N, TOP_PERCENT and BOTTOM_PERCENT; oveallNumber is the total used
	 * to turn a percentage into a count.
	 */
	public static ITopBottomFilterEvaluator getEvaluator( IFilterDefinition filter,
			IValueGetter getter, int oveallNumber )
			throws LinkedDataModelException
	{
		try
		{
			// 3 is the double data type
			Double o = (Double) DataTypeUtil.convert( filter.getOperands()[0],
					3 );
			switch ( filter.getOperator( ) )
			{
				case TOP_N :
					// intValue truncates, so an operand of 3.9 keeps 3 rows.
					return new NFilterEvaluator( o.intValue(), true, getter );
				case TOP_PERCENT :
					// The percentage is scaled by the total and truncated; 10 percent of 57 rows
					// is 5.7, giving 5.
					return new NFilterEvaluator(
							Double.valueOf( o.doubleValue( ) * oveallNumber
									/ 100 ).intValue( ),
							true,
							getter );
				case BOTTOM_N :
					return new NFilterEvaluator( o.intValue(), false, getter );
				case BOTTOM_PERCENT :
					return new NFilterEvaluator(
							Double.valueOf( o.doubleValue( ) * oveallNumber
									/ 100 ).intValue( ),
							false,
							getter );
				default :
					// Any other operator reaching this overload is rejected.
					throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus );
			}
		}
		catch ( BirtException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	/**
	 * When operands is non-null it replaces the definition's operands, but only for the comparison
	 * and between operators; IN, NOT_IN, LIKE and MATCH always read the definition.
	 */
	public static IFilterEvaluator getEvaluator( IFilterDefinition filter,
			IValueGetter valueGetter, Object... operands )
			throws LinkedDataModelException
	{
		// -1 marks an unknown target type, which makes FilterOperandUtil leave operands
		// unconverted.
		int type = -1;
		if ( filter instanceof ISelectorFilterDefinition )
		{
			type = ((ISelectorFilterDefinition) filter).getTargetColumn( )
					.getDataType( );
		}
		else if ( filter instanceof IAggregationFilterDefinition )
		{
			// For an aggregation filter the target type is the aggregation's result type, not the
			// type of its input column.
			type = AggregationConstants.getTargetDataType( ( (IAggregationFilterDefinition) filter ).getAggregationDefinition( ));
		}
		else if ( filter instanceof FormulaWithAggregationFilterDefinition)
		{
			type = ((FormulaWithAggregationFilterDefinition) filter).getBaseColumn().getDataType();
		}
		//convert the operands to the value of certain data type
		switch ( filter.getOperator( ) )
		{
			// Top and bottom operators need a row total, so they are refused here and must go
			// through the other overload.
			case TOP_N :
			case BOTTOM_N :
			case TOP_PERCENT :
			case BOTTOM_PERCENT :
				throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.DoNotSupportTopNColumnFilter);
			// Operand 0 is converted to the target type, whether it comes from the definition or
			// from the caller.
			case EQ:
				return new EqualFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getEQOperandValue( type, filter.getOperands()[0]):FilterOperandUtil.getEQOperandValue( type, operands[0]) );
			case NE:
				return new NonEqualFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getNEOperandValue( type, filter.getOperands()[0]):FilterOperandUtil.getNEOperandValue( type, operands[0]) );
			case GT:
				return new GreaterThanFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getGTOperandValue( type, filter.getOperands()[0]):FilterOperandUtil.getGTOperandValue( type, operands[0]),false );
			case GE:
				return new GreaterThanFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getGEOperandValue( type, filter.getOperands()[0]):FilterOperandUtil.getGEOperandValue( type, operands[0]),true );
			case LT:
				return new LessThanFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getLTOperandValue( type, filter.getOperands()[0]):FilterOperandUtil.getLTOperandValue( type, operands[0]),false );
			case LE:
				return new LessThanFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getLEOperandValue( type, filter.getOperands()[0]):FilterOperandUtil.getLEOperandValue( type, operands[0]),true );
			case TRUE:
				return new TrueFilterEvaluator(valueGetter);
			case FALSE:
                return new FalseFilterEvaluator(valueGetter);
			case NULL:
				return new NullFilterEvaluator(valueGetter);
			case NOT_NULL:
				return new NotNullFilterEvaluator(valueGetter);
			// Caller-supplied bounds are passed through unconverted, while bounds from the
			// definition are converted; operands 0 and 1 are the lower and upper bounds.
			case BETWEEN:
				return new BetweenFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getBetweenOperandValue( type, filter.getOperands()[0]):operands[0]
						,operands == null?FilterOperandUtil.getBetweenOperandValue( type, filter.getOperands()[1]):operands[1]);
			case NOT_BETWEEN:
				return new NotBetweenFilterEvaluator(valueGetter,
						operands == null?FilterOperandUtil.getBetweenOperandValue( type, filter.getOperands()[0]):operands[0],
						operands == null?FilterOperandUtil.getBetweenOperandValue( type, filter.getOperands()[1]):operands[1]);
			// Operand 0 of the definition must be a Set; for IN, nested arrays inside it are
			// flattened by FilterOperandUtil.
			case IN:
				return new InFilterEvaluator(valueGetter,
						FilterOperandUtil.getINOperandValue( type, (Set) filter.getOperands()[0]));
			case NOT_IN:
				return new NotInFilterEvaluator(valueGetter,
						FilterOperandUtil.getNOTINOperandValue( type, (Set) filter.getOperands()[0]) );
			// The pattern is passed as given; the flag is true for LIKE and false for NOT_LIKE,
			// and likewise for MATCH and NOT_MATCH.
			case LIKE:
				return new LikeFilterEvaluator(valueGetter,
						filter.getOperands()[0], true);
			case NOT_LIKE:
				return new LikeFilterEvaluator(valueGetter,
						filter.getOperands()[0], false);
			case MATCH:
				return new MatchFilterEvaluator(valueGetter,
						filter.getOperands()[0], true);
			case NOT_MATCH:
				return new MatchFilterEvaluator(valueGetter,
						filter.getOperands()[0], false);
		}
		// Reached only when the operator matches none of the cases above.
		throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.UnknownFilterOperator );
	}
	
	public static IFilterEvaluator getEvaluator( IFilterDefinition filter,
			IValueGetter valueGetter)
			throws LinkedDataModelException
	{
		// Casting null to the array type makes the varargs array itself null, rather than an array
		// holding one null, so the operands == null branches are taken.
		return FilterEvaluatorFactory.getEvaluator( filter, valueGetter, (IValueGetter[])null);
	}
}
