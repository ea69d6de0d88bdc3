/*
 * Evaluates formulas over every combination of leaf offsets under a source position and collects
 * the results, each weighted by a factor, in one list per formula. The constructor binds each
 * referred column to a ValueGetter that reads the shared offsetHolder. It binds each referred
 * aggregation to the last value of its named list. Each call to populateFormulaValues fills
 * offsetHolder through the inherited CartesianProducer and appends one value per formula per
 * combination. getFormulaValueList then returns a formula's accumulated list.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaColumnIteratorForNormalAggr extends
		BaseFormulaColumnIterator
{

	private List<NodeColumnTargetValue>[] formulaValues;
	private Map<IFormula, List<NodeColumnTargetValue>> formula2Value;

	/**
	 * Constructor
	 * @param sourceColumns
	 * @param formulas
	 * @param aggrName2Value
	 * @param numberOfGroup
	 * @throws LinkedDataModelException 
	 */
	public FormulaColumnIteratorForNormalAggr( IColumn[] sourceColumns,
			IFormula[] formulas,
			Map<String, List<Object>> aggrName2Value,
			int numberOfGroup ) throws LinkedDataModelException
	{
		super( sourceColumns, formulas );
		formulaValues = new ArrayList[formulas.length];
		this.formula2Value = new HashMap<IFormula, List<NodeColumnTargetValue>>( );

		for ( int i = 0; i < this.formulas.length; i++ )
		{
			formulaValues[i] = new ArrayList<NodeColumnTargetValue>( );
			formula2Value.put( this.formulas[i], formulaValues[i] );

			for ( IColumnMeta column : this.formulas[i].getReferredColumn( ) )
			{
				// Position in usedColumnsInSource, and so in offsetHolder, of the first source
				// column sharing this column's data set; stays -1 when none does.
				int indexInOffsetHolder = -1;
				for ( int j = 0; j < usedColumnsInSource.size( ); j++ )
				{
					if ( sourceColumns[usedColumnsInSource.get( j )].getDataSet( )
							.equals( column.getDataSet( ) ) )
					{
						indexInOffsetHolder = j;
						break;
					}
				}
				this.formulas[i].setValueGetter( column,
						new ValueGetter( column.getDataSet( ),
								indexInOffsetHolder,
								ColumnFactory.createRandomAccessColumn( column ) ) );
			}
			
			for ( IAggregationDefinition aggr : this.formulas[i].getReferredAggregation( ) )
			{
				this.formulas[i].setValueGetter( aggr, new AggrLastValueGetter( aggrName2Value.get( aggr.getName( ) )) );
			}
		}
	}

	/**
	 * Returns the last value of an aggregation's value list.
	 */
	private class AggrLastValueGetter implements IValueGetter
	{
		
		private List<Object> values;
		public AggrLastValueGetter( List<Object> values )
		{
			this.values = values;
		}
		
		public Object get( )
		{
			// An empty value list yields null instead of failing.
			if ( values.isEmpty( ) )
				return null;
			return values.get( values.size( ) - 1 );
		}
	}
	
	/**
	 * Populate formula values.
	 * 
	 * @param sourceColumnOffset
	 * @param factor
	 * @throws LinkedDataModelException
	 */
	public void populateFormulaValues( int[] sourceColumnOffset, int factor )
			throws LinkedDataModelException
	{
		factor = populateFactor( sourceColumnOffset, factor );
		// No used source column: each formula is evaluated once with the undivided factor.
		if ( cartesianProducer == null )
			populateFormulaValues( factor );
		else
			while ( cartesianProducer.next( ) )
				populateFormulaValues( factor );
	}

	private void populateFormulaValues( int factor )
			throws LinkedDataModelException
	{
		// Leaf column i is moved to offsetHolder[i], pairing referred columns and used source
		// columns by index.
		for ( int i = 0; i < offsetHolder.length; i++ )
			leafColumnsFromFormula[i].moveTo( offsetHolder[i] );
		for ( int i = 0; i < formulas.length; i++ )
		{
			// Appends; the lists are never cleared, so repeated calls accumulate values in call
			// order.
			formulaValues[i].add( new NodeColumnTargetValue( formulas[i].evaluate( ),
					factor ) );
		}
	}

	/**
	 * Get the formula value list.
	 * 
	 * @param formula
	 * @return
	 */
	public List<NodeColumnTargetValue> getFormulaValueList( IFormula formula )
	{
		// Returns the live list held by this iterator, or null for a formula not passed to the
		// constructor.
		return this.formula2Value.get( formula );
	}

	/**
	 * Column reader for a formula; as an inner class it reads the enclosing offsetHolder, so its
	 * value follows whichever combination the producer last wrote.
	 */
	private class ValueGetter implements IValueGetter
	{

		private IDataSet dataSet;
		private int indexInOffsetHolder;
		private int targetColumnPosition;
		private IColumn targetColumn;

		public ValueGetter( IDataSet dataSet, int indexInOffsetHolder, IColumn targetColumn )
				throws LinkedDataModelException
		{
			this.indexInOffsetHolder = indexInOffsetHolder;
			this.targetColumnPosition = targetColumn.getPosition( );
			this.targetColumn = targetColumn;
			this.dataSet = dataSet;
		}

		public Object get( ) throws LinkedDataModelException
		{
			// Maps the current leaf offset up to the node offset at the target column's position,
			// then reads that column's value there.
			return targetColumn.getValueAtOffset( dataSet.getParentNodeOffset( dataSet.leafColumnStartingPosition( ),
					targetColumnPosition,
					offsetHolder[indexInOffsetHolder] ) );
		}
	}
}
