/*
 * Returns a value only where the current row's edge column values form a path in a DrillNode tree,
 * and null elsewhere. The constructor picks an ecode-based or value-based evaluator from the tree
 * root and collects getters for the edge columns that are formulas; setValueGetter fills in the
 * rest. evaluate reads every edge column's current value into the evaluator's buffer and asks the
 * tree to accept that tuple. On success it returns the last edge column's value. Getters given to
 * setValueGetter are also passed on to each formula an edge column refers to.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IEcodeValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.FormulaValueGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrillNodeFormula extends BaseFormula
{
	private DrillNode root;
	private IValueGetter valueGetter;
	private IEvaluator evaluator;
	private Set<IFormula> referredFormulas;
	private List<IColumnMeta> edgeColumns;
	/**
	 * At construction only formula columns have a getter here, so setValueGetter must supply the
	 * plain edge columns before evaluate runs.
	 */
	private Map<IColumnMeta, IValueGetter> edgeColumnValueGetter;

	public DrillNodeFormula( DrillNode root,
			List<IColumnMeta> edgeColumns ) throws LinkedDataModelException
	{
		super( edgeColumns.toString( ),
				0,
				getReferredColumn( edgeColumns ),
				new ArrayList( ),
				true );
		this.root = root;
		this.edgeColumns = edgeColumns;
		this.evaluator = root.isEcodeBased( ) ? new ECodeEvaluator( this )
				: new ValueEvaluator( this );
		this.edgeColumnValueGetter = new HashMap<IColumnMeta, IValueGetter>( );

		this.referredFormulas = new HashSet<IFormula>( );
		for ( IColumnMeta edge : edgeColumns )
		{
			if ( edge.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
			{
				referredFormulas.add( ( (ColumnMeta) edge ).getFormula( ) );
				edgeColumnValueGetter.put( edge, new FormulaValueGetter( ( (ColumnMeta) edge ).getFormula( ) ) );
			}
		}

		// Holds the last edge column's getter, or null until setValueGetter supplies it for a
		// non-formula column.
		valueGetter = edgeColumnValueGetter.get( this.edgeColumns.get( this.edgeColumns.size( ) - 1 ) );
	}

	private static List<IColumnMeta> getReferredColumn( List<IColumnMeta> edgeColumns )
			throws LinkedDataModelException
	{
		// A HashSet drops columns shared by several edges or formulas, so the returned list has no
		// set order.
		Set<IColumnMeta> result = new HashSet<IColumnMeta>( );
		for ( IColumnMeta meta : edgeColumns )
		{
			if ( meta.getDecorateType( ) != IColumnMeta.ColumnDecorator.FORMULA )
			{
				result.add( meta );
			}
			else
			{
				result.addAll( ( (ColumnMeta) meta ).getFormula( )
						.getReferredColumn( ) );
			}
		}

		return new ArrayList<IColumnMeta>( result );
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		// Null marks a row whose edge tuple is not in the tree.
		return evaluator.accept( ) ? valueGetter.get( ) : null;
	}
	
	public boolean useEcode()
	{
		return this.root.isEcodeBased();
	}

	private interface IEvaluator
	{

		boolean accept( ) throws LinkedDataModelException;
	}

	private class ECodeEvaluator implements IEvaluator
	{

		/**
		 * Buffer reused on every accept call, with one slot per edge column in edgeColumns order.
		 */
		private int[] values;
		private DrillNodeFormula formula;

		ECodeEvaluator( DrillNodeFormula owner )
		{
			this.formula = owner;
			this.values = new int[this.formula.edgeColumns.size( )];
		}

		public boolean accept( ) throws LinkedDataModelException
		{
			for ( int i = 0; i < this.formula.edgeColumns.size( ); i++ )
			{
				// Each column's getter from the base class must implement IEcodeValueGetter, or
				// the cast fails.
				values[i] = ( (IEcodeValueGetter) formula.getValueGetter( this.formula.edgeColumns.get( i ) ) ).getEcode( );
			}
			return this.formula.root.acceptTuple( values );
		}
	}

	private class ValueEvaluator implements IEvaluator
	{

		private Object[] values;
		private DrillNodeFormula formula;

		ValueEvaluator( DrillNodeFormula owner )
		{
			this.formula = owner;
			this.values = new Object[this.formula.edgeColumns.size( )];
		}

		public boolean accept( ) throws LinkedDataModelException
		{
			for ( int i = 0; i < this.formula.edgeColumns.size( ); i++ )
			{
				// Reads from the edge getter map, so every edge column needs an entry there before
				// this runs.
				values[i] = ( formula.edgeColumnValueGetter.get( this.formula.edgeColumns.get( i ) ) ).get( );
			}
			return this.formula.root.acceptTuple( values );
		}
	}

	@Override
	public void setValueGetter( IAggregationDefinition meta, IValueGetter getter )
			throws LinkedDataModelException
	{
		// Only column getters are supported.
		throw new UnsupportedOperationException( );
	}

	@Override
	public void setValueGetter( IColumnMeta meta, IValueGetter getter )
			throws LinkedDataModelException
	{
		// Stored both in the inherited map and in the edge map that ValueEvaluator reads.
		this.columnValueGetters.put( meta, getter );
		this.edgeColumnValueGetter.put( meta, getter );
		// indexOf gives -1 for a column that is not an edge, so only the last edge column replaces
		// valueGetter.
		if ( edgeColumns.indexOf( meta ) == edgeColumns.size( ) - 1 )
		{
			valueGetter = getter;
		}
		for ( IFormula formula : this.referredFormulas )
		{
			formula.setValueGetter( meta, getter );
		}
	}
	
	/**
	 * The last edge column is the one whose value evaluate returns.
	 */
	public IColumnMeta getBase()
	{
		return edgeColumns.get( edgeColumns.size( )-1 );
	}
}
