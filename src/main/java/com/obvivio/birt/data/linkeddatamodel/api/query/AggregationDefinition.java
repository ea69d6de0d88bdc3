/*
 * Holds one aggregation: its function, the column or nested aggregation it reads, optional
 * arguments, group levels and an optional time function. Every constructor ends in one of two base
 * constructors, which take either a single group level or separate X and Y levels. The other
 * constructors chain to those and then set the arguments or a nested target aggregation. Group
 * levels are delegated to a GroupLocator, and the accessors return the stored state.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.AggregationConstants.AggregationFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ITimeFunction;

import org.eclipse.birt.core.data.DataType;

public class AggregationDefinition implements IAggregationDefinition
{

	/**
	 * Set by the constructors to the given column or to a placeholder column at position -1.
	 */
	private IColumnMeta targetColumn;
	private IDataSet targetDataSet;
	private AggregationFunction function;
	private String name;
	/**
	 * Null unless the aggregation is built from another one or set later; AggregationConstants
	 * treats a non-null value as a nested aggregation.
	 */
	private IAggregationDefinition targetAggregation;
	/**
	 * Stays null for constructors that take no arguments.
	 */
	private Object[] arguments;
	private GroupLocator groupLocator;
	
	private ITimeFunction timeFunction;

	/**
	 * The aggregation. If no target column is given, a dummy column of the
	 * target data set is created automatically, with its position equal to -1
	 * 
	 * @param name
	 * @param groupLevel
	 * @param function
	 * @param targetDataSet
	 * @param targetColumn
	 * @throws LinkedDataModelException
	 */
	public AggregationDefinition( String name, int groupLevel,
			AggregationFunction function, IDataSet targetDataSet,
			IColumnMeta targetColumn ) throws LinkedDataModelException
	{
		this.groupLocator = new GroupLocator( groupLevel );
		this.function = function;
		this.name = name;
		// A missing column becomes a "Dummy" column of ANY_TYPE at position -1 in the given data
		// set, so getTargetColumn starts out non-null.
		this.targetColumn = targetColumn == null
				? new ColumnMeta( targetDataSet, "Dummy", DataType.ANY_TYPE, -1 )
				: targetColumn;
		// This tests the argument, not the field: when a real column is given, its own data set
		// wins and the targetDataSet argument is ignored.
		this.targetDataSet = targetColumn == null
				? targetDataSet
				: targetColumn.getDataSet( );
	}

	public AggregationDefinition( String name, int xGroupLevel,
			int yGroupLevel, AggregationFunction function,
			IDataSet targetDataSet, IColumnMeta targetColumn )
			throws LinkedDataModelException
	{
		this.groupLocator = new GroupLocator( xGroupLevel, yGroupLevel );
		this.function = function;
		this.name = name;
		this.targetColumn = targetColumn == null
				? new ColumnMeta( targetDataSet, "Dummy", DataType.ANY_TYPE, -1 )
				: targetColumn;
		this.targetDataSet = targetColumn == null
				? targetDataSet
				: targetColumn.getDataSet( );
	}

	public AggregationDefinition( String name, int xGroupLevel,
			int yGroupLevel, AggregationFunction function,
			IDataSet targetDataSet, IColumnMeta targetColumn,
			Object[] arguments ) throws LinkedDataModelException
	{
		// Chains to the X/Y constructor, then attaches the extra arguments.
		this( name, xGroupLevel, yGroupLevel, function, targetDataSet,
				targetColumn );
		this.arguments = arguments;
	}

	public AggregationDefinition( String name, int groupLevel,
			AggregationFunction function, IDataSet targetDataSet,
			IColumnMeta targetColumn, Object[] arguments )
			throws LinkedDataModelException
	{
		this( name, groupLevel, function, targetDataSet, targetColumn );
		this.arguments = arguments;
	}

	public AggregationDefinition( String name, int groupLevel,
			AggregationFunction function,
			IAggregationDefinition targetAggregation )
			throws LinkedDataModelException
	{
		// Copies the inner aggregation's data set and column, so each level of nesting keeps the
		// innermost raw column as its target column.
		this( name, groupLevel, function, targetAggregation.getTargetDataSet( ),
				targetAggregation.getTargetColumn( ) );
		this.targetAggregation = targetAggregation;
	}

	public AggregationDefinition( String name, int xGroupLevel,
			int yGroupLevel, AggregationFunction function,
			IAggregationDefinition targetAggregation )
			throws LinkedDataModelException
	{
		this( name, xGroupLevel, yGroupLevel, function,
				targetAggregation.getTargetDataSet( ),
				targetAggregation.getTargetColumn( ) );
		this.targetAggregation = targetAggregation;
	}

	public AggregationDefinition( String name, int xGroupLevel,
			int yGroupLevel, AggregationFunction function,
			IAggregationDefinition targetAggregation, Object... arguments )
			throws LinkedDataModelException
	{
		this( name, xGroupLevel, yGroupLevel, function, targetAggregation );
		// When the varargs forms are called with no extra arguments, they store an empty array,
		// not null.
		this.arguments = arguments;
	}

	public AggregationDefinition( String name, int groupLevel,
			AggregationFunction function,
			IAggregationDefinition targetAggregation, Object... arguments )
			throws LinkedDataModelException
	{
		this( name, groupLevel, function, targetAggregation );
		this.arguments = arguments;
	}

	@Override
	public String getName( )
	{
		return this.name;
	}

	@Override
	public int getGroupLevel( )
	{
		return this.groupLocator.getGroupLevel( );
	}

	@Override
	public IColumnMeta getTargetColumn( )
	{
		return this.targetColumn;
	}

	@Override
	public IDataSet getTargetDataSet( )
	{
		return this.targetDataSet;
	}

	@Override
	public IAggregationDefinition getTargetAggregation( )
	{
		return this.targetAggregation;
	}

	@Override
	public AggregationFunction getFunction( )
	{
		return this.function;
	}

	@Override
	public Object[] getArguments( )
	{
		return this.arguments;
	}

	@Override
	public int getXGroupLevel( )
	{
		return this.groupLocator.getXGroupLevel( );
	}

	@Override
	public int getYGroupLevel( )
	{
		return this.groupLocator.getYGroupLevel( );
	}

	@Override
	public ITimeFunction getTimeFunction( )
	{
		return timeFunction;
	}

	@Override
	public void setTimeFunction( ITimeFunction timeFunction )
	{
		this.timeFunction = timeFunction;
	}

	public void setTargetAggregation(IAggregationDefinition targetAggregation)
	{
		this.targetAggregation = targetAggregation;
	}

	/**
	 * Replaces only the column; targetDataSet keeps the value chosen at construction.
	 */
	public void setTargetColumn( IColumnMeta targetColumn )
	{
		this.targetColumn = targetColumn;
	}
}
