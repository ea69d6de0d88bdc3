/*
 * Holds the shared state of a formula: its name, data type, the columns and aggregations it refers
 * to, its bound data set and its position. Unless told that formula columns have loaded values,
 * the constructor prunes the referred column list in place. It then creates two empty maps that
 * callers fill with value getters, one keyed by column meta and one by aggregation name.
 * Subclasses reach the lists and maps directly, since they are protected.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseFormula implements IFormula
{	
	private String name;
	private int dataType;
	/**
	 * Holds the list passed in, not a copy, so the pruning in the constructor also changes the
	 * caller's list; it must not be null when pruning runs.
	 */
	protected List<IColumnMeta> referredColumn;
	protected List<IAggregationDefinition> referredAggregation;
	/**
	 * Zero until setPosition is called.
	 */
	private int position;
	
	/**
	 * Null until setDataSet is called.
	 */
	private IDataSet dataSet;
	
	public BaseFormula( String name,
			int dataType,
			List<IColumnMeta> referedColumn,
			List<IAggregationDefinition> referredAggregation ) throws LinkedDataModelException
	{
		this(name, dataType, referedColumn, referredAggregation, false );
	}
	
	/**
	 * @param columnReferToFormulaWithAvailableValue true, if the column is refered to some formula columns that have value loaded
	 */
	protected BaseFormula( String name,
			int dataType,
			List<IColumnMeta> referedColumn,
			List<IAggregationDefinition> referredAggregation,
			boolean columnReferToFormulaWithAvailableValue )
	throws LinkedDataModelException
	{
		this.name = name;
		this.dataType = dataType;
		this.referredColumn = referedColumn;
		this.referredAggregation = referredAggregation;
		
		// Drop columns without a data set and formula columns.
		if( ! columnReferToFormulaWithAvailableValue )
		{
			// Marked first and removed after the loop, since removing from a standard list while
			// iterating it would throw ConcurrentModificationException.
			Set<IColumnMeta> toberemoved = new HashSet<IColumnMeta>( );
			for( IColumnMeta column : this.referredColumn )
			{
				// A column is kept only if it has a data set and is not decorated as a formula;
				// for example, a formula column bound to a data set is still dropped.
				if( ( column.getDataSet( ) != null )
						&& ( column.getDecorateType( ) != IColumnMeta.ColumnDecorator.FORMULA ) )
					continue;
				
				toberemoved.add( column );
			}
			// removeAll matches by equals, so every entry equal to a marked column is removed,
			// duplicates included.
			this.referredColumn.removeAll( toberemoved );
		}
		
		// Both maps start empty, so getValueGetter returns null until a matching setValueGetter
		// call.
		this.columnValueGetters = new HashMap<IColumnMeta, IValueGetter>( );
		this.aggrValueGetters = new HashMap<String, IValueGetter>( );
	}

	public String getName( ) throws LinkedDataModelException
	{
		return this.name;
	}

	public int getDataType( ) throws LinkedDataModelException
	{
		return this.dataType;
	}

	public List<IColumnMeta> getReferredColumn( ) throws LinkedDataModelException
	{
		return this.referredColumn;
	}
	
	public List<IAggregationDefinition> getReferredAggregation( )
	{
		return this.referredAggregation;
	}

	/**
	 * Keyed by the column meta through its equals and hashCode.
	 */
	protected Map<IColumnMeta, IValueGetter> columnValueGetters;
	/**
	 * Keyed by aggregation name, so definitions sharing a name share one getter and the later set
	 * replaces the earlier.
	 */
	protected Map<String, IValueGetter> aggrValueGetters;
	
	public void setValueGetter( IColumnMeta meta, IValueGetter getter )
	throws LinkedDataModelException
	{
		this.columnValueGetters.put( meta, getter );
	}
	
	public void setValueGetter( IAggregationDefinition meta, IValueGetter getter )
	throws LinkedDataModelException
	{
		this.aggrValueGetters.put( meta.getName( ), getter );
	}

	public IValueGetter getValueGetter( IColumnMeta meta )
	throws LinkedDataModelException
	{
		return this.columnValueGetters.get( meta );
	}
	
	public IValueGetter getValueGetter( IAggregationDefinition aggregation )
	throws LinkedDataModelException
	{
		return this.aggrValueGetters.get( aggregation.getName( ) );
	}

	public void setDataSet( IDataSet dataSet ) throws LinkedDataModelException
	{
		this.dataSet = dataSet;
	}
	
	public IDataSet getDataSet( ) throws LinkedDataModelException
	{
		return dataSet;
	}

	public void setPosition( int position ) throws LinkedDataModelException
	{
		this.position = position;
	}

	public int getPosition( ) throws LinkedDataModelException
	{
		return this.position;
	}
}
