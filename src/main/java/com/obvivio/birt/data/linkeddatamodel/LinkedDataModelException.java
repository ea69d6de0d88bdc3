/*
 * Defines the exception for the linked data model, where each failure carries a numbered ErrorCode
 * whose number is looked up in Messages to build the localized text. The constructors either
 * format a message from a code and optional arguments, or wrap another Throwable, reusing its
 * localized message and marking the code as WrapUnexpectedException. Callers read the code back
 * through getExceptionErrorCode to tell failures apart without parsing message text.
 */
package com.obvivio.birt.data.linkeddatamodel;

import com.obvivio.birt.data.linkeddatamodel.nls.Messages;

import org.eclipse.birt.core.exception.BirtException;

public class LinkedDataModelException extends BirtException
{
	
	/**
	 * Each constant pairs a failure kind with a fixed number that serves as its message key in
	 * Messages. Two constants sharing a number would show the same message, so a new constant
	 * needs a number no other constant uses.
	 */
	public enum ErrorCode
	{
		WrapUnexpectedException(10000),
		IncorrectStatus(10001),
		IllegalFormulaRefColumnDefinition(10002),		
		UnsupportedAggregationType(10003),
		RunningAggrOnColumn(10004),		
		UnsupportedQueryFilter(10005),
		IncorrectQuartileArgument(10006),
		IncorrectPercentileArgument(10007),
		IncorrectNumberOfArgument(10008),
		UnsupportedDataType(10009),
		InexistReportDocumentStream(10010),
		GroupColumnNotExistInQueryOutputColumn(10011),
		UnknownFilterOperator(10012),
		CannotFindIndexForJoinKey(10013),
		SubqueryInExist(10014),
		EOFException(10015),
		InexistAggregationDefinition(10016),
		QueryExecutionStopped(10017),
		ExceedMaxNumberOfColumns(10018),
		ExceedMaxNumberOfRows(10019),
		DoNotSupportTopNViewingFilter(10020),
		CannotFindBDOWithID(10021),
		TooHugeInternalResult(10022),
		FormualInMDQueryReferToColumnNotInEdge(10023),
		FilterOperandReferToColumnOrAggregation(10024),
		TabularSortOnAggregation(10025),
		FormulaInTabularQueryReferToColumnNotInGroupKey(10026),
		ReferToNonGroupKeyColumnInSummaryQuery(10027),
		DoNotSupportTopNColumnFilter(10028),
		DoNotSupportUseNonHeaderColumnInLinkedDataModelXTab(10029),
		DoNotSupportWeightedAveFromDifferentDataSet(10030),
		NoColumnUsedInLinkedDataModelQuery(10031),
		DoNotSupportInFilterOnFormulaThatContainsVariables(10032),
		DoNotSupportAggregationFilter(10033),
		NotCompatibleJoinType(10034),
		InvalidNestedAggregation(10035),
		DataModelTooLarge(10036),
		DoNotSupportShowEmptyCell4Drill(10037),
		DoNotSupportTopNFilterOnRunningAggregation(10038),
		DoNotSupportNoInterValAndInterValRangeGreaterThan1(10039),
		BAD_COMPARE_SINGLE_WITH_MULITI(10040),
		;
		
		/**
		 * The key passed to Messages.getFormattedString; it is independent of the enum ordinal.
		 */
		private final int errorCode;

		private ErrorCode(int errorCode)
		{
			this.errorCode = errorCode;
		}
		
		public int errorCode( )
		{
			return this.errorCode;
		}
	}
	
	/**
	 * Plugin identifier given to BirtException by the constructors that take a source throwable.
	 */
	private static final String pluginId = "com.obvivio.birt.data.linkeddatamodel";
	
	/**
	 * Wrap a {@link BirtException} into a {@link LinkedDataModelException}
	 */
	public static LinkedDataModelException wrap( BirtException e )
	{
		// Resolves to the two-argument constructor, so the wrapped exception becomes the cause and
		// the message is the WrapUnexpectedException entry formatted with no arguments.
		return new LinkedDataModelException( ErrorCode.WrapUnexpectedException, e );
	}
	
	/**
	 * Wrap a {@link Throwable} into a {@link LinkedDataModelException}
	 */
	public LinkedDataModelException( Throwable source )
	{
		// The message is the source's own localized text rather than a Messages lookup, so source
		// must not be null.
		super( pluginId,
				source.getLocalizedMessage( ),
				source );
		
		this.code = ErrorCode.WrapUnexpectedException;
	}

	/**
	 * Each of the four constructors sets it and no setter exists, so it stays fixed once the
	 * exception is built.
	 */
	private ErrorCode code;
	
	public ErrorCode getExceptionErrorCode( )
	{
		return this.code;
	}
	
	public LinkedDataModelException( ErrorCode errorCode, Throwable source )
	{
		// Formats the message with a null argument list and hands BirtException an empty argument
		// array along with the cause.
		super( pluginId,
			   Messages.getFormattedString( errorCode.errorCode( ), null ),
			   new Object[0],
			   source
			   );
		
		this.code = errorCode;
	}

	/**
	 * Create a exception according to a known problems
	 */
	public LinkedDataModelException( ErrorCode errorCode,
									 Throwable source,
									 Object... argument )
	{
		// The varargs fill the message for the code; BirtException gets the formatted text and the
		// cause but no separate argument array.
		super( pluginId,
			   Messages.getFormattedString( errorCode.errorCode( ), argument ),
			   source
			   );
		
		this.code = errorCode;
	}
	
	/**
	 * A call whose first argument after the code is a Throwable resolves to a cause-taking
	 * constructor instead, so this one is used only without a cause and builds the message without
	 * the plugin id.
	 */
	public LinkedDataModelException( ErrorCode errorCode,
									 Object... argument )
	{
		super( Messages.getFormattedString( errorCode.errorCode( ), argument ) );
		
		this.code = errorCode;
	}	
}
