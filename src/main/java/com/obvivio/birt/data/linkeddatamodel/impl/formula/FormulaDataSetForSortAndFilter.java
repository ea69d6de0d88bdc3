/*
 * Materializes formula results as an in-memory data set whose columns are dictionary-encoded and
 * sorted by value. The constructor binds each formula to this set at its position and gives every
 * referred column a value or ecode getter over a column from availableColumns. Callers invoke
 * populateARow once per row, which stores first-seen ecodes. They then call finish, which
 * transposes the rows into columnData and renumbers the ecodes in value order; getColumnData and
 * the dictionary's value lookups rely on finish having run. Every level maps one-to-one, so each
 * row is its own leaf node.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException.ErrorCode;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.impl.FormulaValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.UpperColumnEcodeGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.UpperColumnValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SingleColumnEcodeGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.filter.SingleColumnValueGetter;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.FormulaForDrillFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Internal data set whose columns are the values of formulas, used for
 * sorting and filtering.
 */
public class FormulaDataSetForSortAndFilter implements IDataSet
{
	
	private String[] names;

	private int types[];
	
	/**
	 * Per formula column, value to ecode; codes are in first-seen order until finish rewrites them
	 * as sorted ranks.
	 */
	private Map<Object,Integer>[] dataToEcode;
	
	/**
	 * Rows of ecodes, one int per formula, buffered until finish sets this to null.
	 */
	private List<int[]> tempColumnEcode;
	
	/**
	 * Per column, ecode to value in sorted order; built by finish.
	 */
	private Object[][] ecodeToData;
	
	private IValueGetter[] valueGetter;
	
	private IDataSetDataDictionary dictionary;
	
	private Map<IFormula, IValueGetter> formulaToValueGetter;
	
	/**
	 * Ecodes indexed as [column][row]; null until finish.
	 */
	private int[][] columnData;
	
	public FormulaDataSetForSortAndFilter( List<IFormula> formulas, IColumn[] availableColumns ) throws LinkedDataModelException
	{

		valueGetter = new IValueGetter[formulas.size( )];
		dataToEcode = new Map[formulas.size( )];
		
		types = new int[formulas.size( )];
		names = new String[formulas.size( )];
		tempColumnEcode = new ArrayList<int[]>( );
		formulaToValueGetter = new HashMap<IFormula, IValueGetter>( );
		
		for( int i = 0; i < formulas.size( ); i++ )
		{
			IFormula formula = formulas.get( i );
			// The formula is bound to this data set at position i, the same index its column uses
			// in every array here.
			formula.setDataSet( this );
			formula.setPosition( i );
			
			for ( IColumnMeta usedColumn : formula.getReferredColumn( ) )
			{
				IColumn columnInSameDataSet = findColumnInSameDataSet( usedColumn , availableColumns);
				// Fails when no available column shares the data set, or when the found column's
				// position is below both the referred column's position and its data set's leaf
				// starting position.
				if ( columnInSameDataSet == null  || 
						( columnInSameDataSet.getPosition( ) < usedColumn.getPosition( ) &&
						 columnInSameDataSet.getPosition( )< columnInSameDataSet.getDataSet( ).leafColumnStartingPosition( )))
					throw new LinkedDataModelException( ErrorCode.IncorrectStatus );
				
				// Drill filters that ask for ecodes get ecode getters: the single-column getter
				// only when the positions match and the referred column is undecorated, otherwise
				// the upper-column getter.
				if (formula instanceof FormulaForDrillFilter && ((FormulaForDrillFilter) formula).useEcode( ) ){
					
					
					formula.setValueGetter( usedColumn, 
							columnInSameDataSet.getPosition( ) == usedColumn.getPosition( ) && usedColumn.getDecorateType( ) == ColumnDecorator.NONE?
							new SingleColumnEcodeGetter( columnInSameDataSet ): new UpperColumnEcodeGetter( columnInSameDataSet, usedColumn ) );	
				}
				else{
					// A column from another formula data set is read through that set's own getter
					// for the formula carried by the referred ColumnMeta.
					if ( columnInSameDataSet.getDataSet( ) instanceof FormulaDataSetForSortAndFilter )
					{
						formula.setValueGetter( usedColumn, 
									((FormulaDataSetForSortAndFilter )columnInSameDataSet.getDataSet( ) )
												.getFormulaValueGetter( )
														.get( ( (ColumnMeta)usedColumn ).getFormula() ) );
					}
					else
						formula.setValueGetter( usedColumn, columnInSameDataSet.getPosition( ) == usedColumn.getPosition( )
						&& usedColumn.getDecorateType( ) == ColumnDecorator.NONE
						&& columnInSameDataSet.getMeta( ).getDecorateType( ) == ColumnDecorator.NONE?
						new SingleColumnValueGetter( columnInSameDataSet ): new UpperColumnValueGetter( columnInSameDataSet, usedColumn ));		
				}	
			}

			// The same getter is exposed to other formula data sets through getFormulaValueGetter.
			valueGetter[i] = new FormulaValueGetter( formula );
			dataToEcode[i] = new HashMap<Object, Integer>( );
			formulaToValueGetter.put( formulas.get( i ), valueGetter[i] );
			
			types[i] = formula.getDataType( );
			names[i] = formula.getName( );
			
		}
		
		dictionary = new IDataSetDataDictionary( ){
			
			public Object getColumnValue( int columnPosition, int ecode ) throws LinkedDataModelException
			{
				Object value = ecodeToData[columnPosition][ecode];
				return value;
			}

			public int getColumnEcode( int columnPosition, Comparable columnValue )
					throws LinkedDataModelException
			{
				// Unknown values yield -1; after finish the map holds the sorted ecodes, because
				// finish writes them back through the map's entries.
				Integer result = dataToEcode[columnPosition].get( columnValue );
				if ( result == null )
					return -1;
				return result;
			}

			public int getColumnType( int columnPosition )
					throws LinkedDataModelException
			{
				return types[columnPosition];
			}

			public int getColumnCount( ) throws LinkedDataModelException
			{
				return types.length;
			}

			public int getColumnValueCount( int columnPosition )
					throws LinkedDataModelException
			{
				return ecodeToData[columnPosition].length;
			}

			public int getColumnPosition( String columnName ) throws LinkedDataModelException
			{
				// Linear scan; the first matching name wins, -1 when none matches.
				for( int i = 0 ;i< names.length; i++ )
				{
					if ( names[i].equals( columnName ) )
						return i;
				}
				return -1;
			}

			public String getColumnName( int position )
					throws LinkedDataModelException
			{
				return names[position];
			}

			public int[] getAdjacent(int columnPosition, Comparable columnValue)
					throws LinkedDataModelException
			{
				throw new UnsupportedOperationException();
			}

			public long getSize( ) throws LinkedDataModelException
			{
				throw new LinkedDataModelException( ErrorCode.IncorrectStatus );
			}
			
		};
		
	}
	
	/**
	 * Returns the first available column whose data set equals the referred column's, or null.
	 */
	private IColumn findColumnInSameDataSet( IColumnMeta source, IColumn[] availableColumns ) throws LinkedDataModelException
	{
		for ( IColumn column : availableColumns )
			if ( source.getDataSet( ).equals( column.getDataSet( ) ) )
				return column;
		return null;
	}
	
	public Map<IFormula, IValueGetter> getFormulaValueGetter( ) throws LinkedDataModelException
	{
		return formulaToValueGetter;
	}
	

	public void populateARow( ) throws LinkedDataModelException
	{
		int[] values = new int[valueGetter.length];
		for ( int i = 0; i < valueGetter.length; i++ )
		{
			// Ecodes are dense and assigned in first-seen order: values b, a, b give 0, 1, 0. Must
			// run before finish, which drops the row buffer.
			Object key = valueGetter[i].get( );
			if ( !dataToEcode[i].containsKey( key ) )
			{
				dataToEcode[i].put( key, dataToEcode[i].size( ) );
			}
			values[i] = dataToEcode[i].get( key );
		}

		tempColumnEcode.add( values );
	}

	
	/*
	 * IDataSet Implementations
	 */
	public int getChildNodeEndingOffset( int childNodeColumnPosition,
			int parentNodeColumnPosition, int parentNodeOffset )
	{
		// Each row is its own node at every level, so offsets pass through unchanged.
		return parentNodeOffset;
	}

	public int getChildNodeStartingOffset( int childNodeColumnPosition,
			int parentNodeColumnPosition, int parentNodeOffset )
	{
		return parentNodeOffset;
	}

	public int getParentNodeOffset( int childNodeColumnPosition,
			int parentNodeColumnPosition, int childNodeColumnOffset )
			throws LinkedDataModelException
	{
		return childNodeColumnOffset;
	}

	public int[] getColumnData( int columnPosition )
			throws LinkedDataModelException
	{
		// Column data exists only after finish.
		if ( columnData == null )
			throw new LinkedDataModelException( ErrorCode.IncorrectStatus );
		return columnData[columnPosition];
	}

	public int[] getColumnData( IColumnMeta meta ) throws LinkedDataModelException
	{
		if (columnData == null)
			throw new LinkedDataModelException(ErrorCode.IncorrectStatus);
		return columnData[meta.getPosition()];
	}

	public IIndex getIndex( IColumnMeta meta ) throws LinkedDataModelException
	{
		return null;
	}

	public int leafColumnStartingPosition( ) throws LinkedDataModelException
	{
		return 0;
	}

	public IDataSetDataDictionary getDictionary( )
			throws LinkedDataModelException
	{
		if ( dictionary == null )
			throw new LinkedDataModelException( ErrorCode.IncorrectStatus);
		return dictionary;
	}

	/**
	 * Builds the column data from the collected rows and re-assigns the
	 * ecodes so that they follow the sorted order of the values.
	 */
	public void finish( ) throws LinkedDataModelException
	{
		// A second call does nothing, since the row buffer is already gone.
		if ( this.tempColumnEcode == null )
			return;

		this.ecodeToData = new Object[this.dataToEcode.length][];
		columnData = new int[this.dataToEcode.length][];
		for ( int i = 0; i < columnData.length; i++ )
			columnData[i] = new int[this.tempColumnEcode.size( )];
			
		// Transposes the row-major buffered ecodes into column-major columnData.
		for ( int i = 0; i < this.tempColumnEcode.size( ); i++ )
		{
			int[] ecodes = this.tempColumnEcode.get( i );
			for ( int j = 0; j < ecodes.length; j++ )
				columnData[j][i] = ecodes[j];
		}
		
		for ( int i = 0; i < dataToEcode.length; i++ )
		{
			Map<Object, Integer> dictionary = dataToEcode[i];
			// Sorted by first-seen code, which is dense from 0, so index k holds the entry whose
			// old code is k; this must be sorted before the codes are rewritten below.
			List<Entry<Object, Integer>> sortByOldEcode = new ArrayList<Entry<Object, Integer>>( dictionary.entrySet( ) );
			Collections.sort( sortByOldEcode, new Comparator<Entry<Object, Integer>>( ) {
				public int compare( Entry<Object, Integer> arg0,
						Entry<Object, Integer> arg1 )
				{
					return arg0.getValue( ) - arg1.getValue( );
				}
			});
			
			// The same entry objects sorted by value with CompareUtil; each rank becomes the new
			// ecode.
			List<Entry<Object, Integer>> sortByNewEcode = new ArrayList<Entry<Object, Integer>>( dictionary.entrySet( ) );
			Collections.sort( sortByNewEcode, new Comparator<Entry<Object, Integer>>( ){
				public int compare( Entry<Object, Integer> o1, Entry<Object, Integer> o2 )
				{
					return CompareUtil.compareObject( o1.getKey( ), o2.getKey( ) );
				}
				} );
			
			ecodeToData[i] = new Object[sortByNewEcode.size( )];
			for ( int j = 0 ;j < sortByNewEcode.size( );j ++ )
			{
				// setValue writes through to the map entry, so dataToEcode and the entries in
				// sortByOldEcode now carry the new code.
				sortByNewEcode.get( j ).setValue( j );
				ecodeToData[i][j] = sortByNewEcode.get( j ).getKey( );
			}
			for ( int j = 0; j< columnData[i].length; j++ )
			{
				// Old code to new code via the shared entries: with b, a, b the old codes are b=0,
				// a=1 and the new ones a=0, b=1, so the column 0, 1, 0 becomes 1, 0, 1 and
				// ecodeToData is [a, b].
				columnData[i][j] = sortByOldEcode.get( columnData[i][j] ).getValue( );
			}
		}
		
		this.tempColumnEcode = null;
	}

	public String getName( ) throws LinkedDataModelException
	{
		return "Internal Formula Data Set"; //$NON-NLS-1$
	}

	/**
	 * not support.
	 */
	public double[] getColumnData( IColumnMeta meta, int rollUpPosition )
			throws LinkedDataModelException
	{
		throw new LinkedDataModelException( ErrorCode.IncorrectStatus );
	}

	/**
	 * not support.
	 */
	public int getLeafSize( ) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException( );
	}

	/**
	 * not support.
	 */
	public long getSize( ) throws LinkedDataModelException
	{
		throw new UnsupportedOperationException( );
	}

	/**
	 * not support.
	 */
	public IColumnDictionary getColumnDictionary( IColumnMeta meta )
			throws LinkedDataModelException
	{
		throw new UnsupportedOperationException( );
	}

	public int getLeafNodeStartingOffset( int nodePosition, int nodeOffset )
			throws LinkedDataModelException
	{
		return nodeOffset;
	}

	public int getLeafNodeEndingOffset( int nodePosition, int nodeOffset )
			throws LinkedDataModelException
	{
		return nodeOffset;
	}

	public int getLeafBoundarySize( int nodePosition, int nodeOffset )
			throws LinkedDataModelException
	{
		// Each node spans exactly one leaf row.
		return 1;
	}
}
