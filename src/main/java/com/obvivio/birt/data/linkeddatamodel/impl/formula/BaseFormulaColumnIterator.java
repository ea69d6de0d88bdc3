/*
 * Ties formulas to the source columns whose data sets they read, and enumerates the leaf offsets
 * under a source position. The constructor uses the referred columns of the first formula only. It
 * finds the source columns that share their data sets and sizes offsetHolder to the distinct ones.
 * populateFactor then builds a CartesianProducer that writes each combination of leaf offsets into
 * offsetHolder, which subclasses read while evaluating.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.CartesianProducer;
import com.obvivio.birt.data.linkeddatamodel.impl.DirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * base formula class.
 */
public abstract class BaseFormulaColumnIterator {

	protected IDirectAccessColumn[] leafColumnsFromFormula;
	protected CartesianProducer cartesianProducer;
	/**
	 * Source column index for each pair of referred column and source column with equal data sets;
	 * an index repeats when several referred columns come from the same data set.
	 */
	protected int relatedColumnIndex[];
	protected int offsetHolder[];
	protected List<Integer> usedColumnsInSource = new ArrayList<Integer>();
	protected IFormula[] formulas;
	private IColumn[] sourceColumns;

	public BaseFormulaColumnIterator( IColumn[] sourceColumns, IFormula[] formulas ) throws LinkedDataModelException
	{
		List<Integer> relatedColumn = new ArrayList<Integer>( );
		Set<IDataSet> usedDataSet = new HashSet<IDataSet>( );
		
		for ( IColumnMeta column : formulas[0].getReferredColumn( ) )
			usedDataSet.add( column.getDataSet( ) );
		
		for ( IColumnMeta column : formulas[0].getReferredColumn( ) )
			for ( int i = 0; i < sourceColumns.length; i++ )
			{
				if ( column.getDataSet( ).equals( sourceColumns[i].getDataSet( ) ) )
					relatedColumn.add( Integer.valueOf( i ) );
			}
		this.relatedColumnIndex = integerListToIntArray( relatedColumn );

		this.formulas = formulas;
		this.sourceColumns = sourceColumns;
		
		List<IColumnMeta> referredColumns = this.formulas[0].getReferredColumn( );
		leafColumnsFromFormula = new DirectAccessColumn[referredColumns.size( )];
		for ( int i = 0; i < referredColumns.size( ); i++ )
			leafColumnsFromFormula[i] = ColumnFactory.createDirectAccessColumn( referredColumns.get( i ) );

		// Deduplicated through a HashSet, so the order follows the set's iteration, not the order
		// the indexes were found; offsetHolder and the join units both use this order.
		usedColumnsInSource = new ArrayList<Integer>( new HashSet<Integer>( relatedColumn ) );
		offsetHolder = new int[usedColumnsInSource.size( )];
		
		this.formulas = formulas;
	}

	private int[] integerListToIntArray( List<Integer> integerList )
	{
		int[] result = new int[integerList.size( )];
		for ( int i = 0; i < result.length; i++ )
			result[i] = integerList.get( i );
		return result;
	}

	/**
	 * Prepares the cartesian product of the leaf offsets under the given
	 * source column offsets and divides the factor by each join unit size.
	 * 
	 * @param sourceColumnOffset
	 * @param factor
	 * @return the remaining factor
	 * @throws LinkedDataModelException
	 */
	protected int populateFactor( int[] sourceColumnOffset, int factor )
			throws LinkedDataModelException
	{
		int[][] joinUnits = new int[offsetHolder.length][];
		for ( int x = 0; x < this.usedColumnsInSource.size( ); x++ )
		{
			int i = this.usedColumnsInSource.get( x );
			int start = this.sourceColumns[i].getDataSet( )
					.getLeafNodeStartingOffset( this.sourceColumns[i].getPosition( ),
							sourceColumnOffset[i] );
			int end = this.sourceColumns[i].getDataSet( )
					.getLeafNodeEndingOffset( this.sourceColumns[i].getPosition( ),
							sourceColumnOffset[i] );

			// Offsets start..end inclusive, e.g. start 4 and end 6 give {4, 5, 6}.
			int[] joinUnit = new int[end - start + 1];
			for ( int j = 0; j < joinUnit.length; j++ )
				joinUnit[j] = j + start;
			joinUnits[x] = joinUnit;
			// Integer division by each unit's leaf count: factor 12 with units of 3 and 2 leaves
			// gives 12/3 = 4, then 4/2 = 2, so each of the 6 combinations carries 2.
			factor /= joinUnit.length;
		}
		// Cleared before the producer is built, since the producer shares this array and writes
		// each combination into it.
		Arrays.fill( offsetHolder, 0 );
		// With no used source column there is nothing to combine, so the producer is null and
		// callers evaluate once.
		this.cartesianProducer = joinUnits.length > 0 ? new CartesianProducer( joinUnits,
				offsetHolder ) : null;
		return factor;
	}
}
