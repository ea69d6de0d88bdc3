/*
 * Pairs a value formula with a condition formula: evaluate returns the base value and accept
 * evaluates the condition, so a caller can test accept on each row before using the value. The
 * base comes from a column meta or an aggregation definition, or is empty when the column meta is
 * null; private nested formulas wrap these cases as IFormula. Referred columns and aggregations
 * are the union of both parts. Value getters registered here are pushed down to whichever part
 * refers to them.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;

public class ConditionalFormula implements IFormula, IAcceptable
{
	private IFormula base;
	private IFormula condition;
	private List<IColumnMeta> referredColumn;
	private List<IAggregationDefinition> referredAggr;
	private Map<IColumnMeta, IValueGetter> columnValueGetter;
	private Map<IAggregationDefinition, IValueGetter> aggregationValueGetter;
	private IDataSet dataSet;
	private int position;
	
	public ConditionalFormula(IColumnMeta base, IFormula condition) throws LinkedDataModelException
	{
		this(createFormula(base), condition);
	}
	
	/**
	 * A null meta gives an EmptyFormula that always evaluates to 1. A FORMULA-decorated meta
	 * reuses the formula held by its ColumnMeta, so the cast needs it to be one. Anything else is
	 * wrapped as a ColumnFormula over that one column.
	 */
	private static IFormula createFormula(IColumnMeta meta) throws LinkedDataModelException
	{
		if(meta == null)
			return new EmptyFormula();
		if(meta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA)
			return ((ColumnMeta)meta).getFormula();
		return new ColumnFormula(meta);
	}

	public ConditionalFormula(IAggregationDefinition base, IFormula condition) throws LinkedDataModelException
	{
		this(new AggregationFormula(base), condition);
	}
	
	private ConditionalFormula(IFormula base, IFormula condition) throws LinkedDataModelException
	{
		this.base = base;
		this.condition = condition;
		this.referredColumn = new ArrayList<IColumnMeta> ();
		// Collecting through a HashSet drops a column referred to by both parts, so it is listed
		// once, but the list order follows HashSet iteration, not the order of the parts.
		Set<IColumnMeta> metas = new HashSet<IColumnMeta>();
		metas.addAll(base.getReferredColumn());
		metas.addAll(condition.getReferredColumn());
		this.referredColumn.addAll(metas);
		this.referredAggr = new ArrayList<IAggregationDefinition> ();
		Set<IAggregationDefinition> aggrs = new HashSet<IAggregationDefinition>();
		aggrs.addAll(base.getReferredAggregation());
		aggrs.addAll(condition.getReferredAggregation());
		this.referredAggr.addAll(aggrs);
		this.columnValueGetter = new HashMap<IColumnMeta, IValueGetter>();
		this.aggregationValueGetter = new HashMap<IAggregationDefinition, IValueGetter>();
	}
	
	public String getName() throws LinkedDataModelException
	{
		return toString();
	}

	public int getDataType() throws LinkedDataModelException
	{
		// The result type is the base's; the condition's type plays no part.
		return base.getDataType();
	}

	public List<IColumnMeta> getReferredColumn() throws LinkedDataModelException
	{
		return this.referredColumn;
	}

	public List<IAggregationDefinition> getReferredAggregation() throws LinkedDataModelException
	{
		return this.referredAggr;
	}

	public IValueGetter getValueGetter(IColumnMeta meta) throws LinkedDataModelException
	{
		// Returns only what setValueGetter stored here, or null for a meta never set.
		return this.columnValueGetter.get(meta);
	}

	public IValueGetter getValueGetter(IAggregationDefinition aggr) throws LinkedDataModelException
	{
		return this.aggregationValueGetter.get(aggr);
	}

	public void setValueGetter(IColumnMeta meta, IValueGetter getter) throws LinkedDataModelException
	{
		this.columnValueGetter.put(meta, getter);
		// The getter is forwarded only to parts that refer to the meta. For example, with column A
		// in the base and B in the condition, setting B's getter reaches the condition alone, and
		// a meta in both parts reaches both.
		if(base.getReferredColumn().contains(meta))
			base.setValueGetter(meta, getter);
		if(condition.getReferredColumn().contains(meta))
			condition.setValueGetter(meta, getter);
	}

	public void setValueGetter(IAggregationDefinition meta, IValueGetter getter) throws LinkedDataModelException
	{
		this.aggregationValueGetter.put(meta, getter);
		if(base.getReferredAggregation().contains(meta))
			base.setValueGetter(meta, getter);
		if(condition.getReferredAggregation().contains(meta))
			condition.setValueGetter(meta, getter);
	}

	public Object evaluate() throws LinkedDataModelException
	{
		// The condition is not consulted here; filtering is left to callers of accept.
		return base.evaluate();
	}

	public void setDataSet(IDataSet dataSet) throws LinkedDataModelException
	{
		this.dataSet = dataSet;
	}

	public IDataSet getDataSet() throws LinkedDataModelException
	{
		return this.dataSet;
	}

	public void setPosition(int position) throws LinkedDataModelException
	{
		this.position = position;
	}

	public int getPosition() throws LinkedDataModelException
	{
		return this.position;
	}

	public boolean accept() throws LinkedDataModelException
	{
		// The condition must yield a Boolean: a null result fails on unboxing and any other type
		// fails the cast.
		return (Boolean) this.condition.evaluate();
	}
	
	/**
	 * Formula over a single column: its name and type come from the meta, it refers to that column
	 * only, and evaluate reads the current value through the getter looked up for that meta.
	 */
	private static class ColumnFormula extends BaseFormula
	{
		private IColumnMeta meta;
		
		public ColumnFormula(IColumnMeta meta) throws LinkedDataModelException
		{
			super(meta.toString(), meta.getDataType(), createList(meta), new ArrayList<IAggregationDefinition>());
			this.meta = meta;
		}

		private static List<IColumnMeta> createList(IColumnMeta meta)
		{
			List<IColumnMeta> list = new ArrayList<IColumnMeta>();
			list.add(meta);
			return list;
		}
		public Object evaluate() throws LinkedDataModelException
		{
			return this.getValueGetter(this.meta).get();
		}
	}
	
	private static class AggregationFormula extends BaseFormula
	{
		private IAggregationDefinition aggr;
	
		
		public AggregationFormula(IAggregationDefinition aggr) throws LinkedDataModelException
		{
			// An aggregation formula reports any type and refers to no columns, only to its one
			// aggregation.
			super(aggr.toString(), DataType.ANY_TYPE, new ArrayList<IColumnMeta>(), createList(aggr));
			this.aggr = aggr;
		}
		public Object evaluate() throws LinkedDataModelException
		{
			return this.getValueGetter(this.aggr).get();
		}
		
		private static List<IAggregationDefinition> createList(IAggregationDefinition aggr)
		{
			List<IAggregationDefinition> list = new ArrayList<IAggregationDefinition>();
			list.add(aggr);
			return list;
		}
	}
	
	/**
	 * Used when the base column meta is null: it has an empty name, integer type and no
	 * references, and its value is a constant 1.
	 */
	private static class EmptyFormula extends BaseFormula
	{
		public EmptyFormula() throws LinkedDataModelException
		{
			super("", DataType.INTEGER_TYPE, new ArrayList<IColumnMeta>(), new ArrayList<IAggregationDefinition>());
		}
		public Object evaluate() throws LinkedDataModelException
		{
			return 1;
		}
	}
}
