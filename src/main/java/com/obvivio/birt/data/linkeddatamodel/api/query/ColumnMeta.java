/*
 * Describes one column: its hosting data set, name, data type, position and a decorator that tells
 * plain, formula, joined and other decorated columns apart. Formula columns take their data set
 * and position from the formula when it supplies them, and joined columns keep a link to the
 * column they mirror. Equality compares all these attributes while hashCode uses only the name.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;

import org.eclipse.birt.core.data.DataType;

/**
 * Column meta data.
 */

public class ColumnMeta implements IColumnMeta
{

	private IDataSet dataSet;
	private String name;
	private int dataType;
	private int position;
	private IColumnMeta columnInJoinedDataSet;
	private ColumnDecorator columnType;

	private IFormula formula;

	public ColumnMeta( IDataSet dataSet, String name, int dataType,
			int position )
	{
		this( dataSet, name, dataType, position, ColumnDecorator.NONE );
	}

	public ColumnMeta( IDataSet dataSet, int position ) throws LinkedDataModelException
	{
		this( dataSet, dataSet.getDictionary( ).getColumnName( position ),
				dataSet.getDictionary( ).getColumnType( position ),
				position,
				ColumnDecorator.NONE );
	}

	/**
	 * 
	 * @param dataSet
	 *            the hosting data set
	 * @param name
	 *            column name
	 * @param dataType
	 *            the column data type
	 * @param position
	 *            the position it can be -1, which means it's not existed
	 *            primitive column, .e.g, an aggregation. In this case, it has
	 *            to have a formula (based column).
	 * @param decorateType
	 *            the column decorator
	 */
	public ColumnMeta( IDataSet dataSet, String name, int dataType,
			int position, ColumnDecorator decorateType )
	{
		this.dataSet = dataSet;
		this.name = name;
		this.dataType = dataType;
		this.position = position;
		this.columnType = decorateType;

		if ( decorateType != ColumnDecorator.NONE
				&& decorateType != ColumnDecorator.FORMULA
				&& decorateType != ColumnDecorator.JOINED )
		{
			// Other decorated columns always hold integer data.
			this.dataType = DataType.INTEGER_TYPE;
		}
	}

	public ColumnMeta( String name, int dataType, IFormula formula )
	{
		// Chains with decorator NONE and switches to FORMULA only afterwards, so the integer
		// override in the base constructor never applies here.
		this( null, name, dataType, -1 );
		this.columnType = ColumnDecorator.FORMULA;
		this.formula = formula;
	}

	public ColumnMeta( IDataSet dataSet, String name, int dataType,
			IFormula formula, ColumnDecorator decorateType ) throws LinkedDataModelException
	{
		// The decorator is set after chaining, so even decorators the base constructor would force
		// to INTEGER_TYPE keep the given type here.
		this( dataSet, name, dataType, -1 );
		this.columnType = decorateType;
		this.formula = formula;
		// The stored position becomes the largest position among the referred columns, so
		// referring to positions 2 and 5 gives 5; with none it stays -1.
		for ( IColumnMeta baseColumn : this.formula.getReferredColumn( ) )
		{
			if ( position < baseColumn.getPosition( ) )
			{
				position = baseColumn.getPosition( );
			}
		}

	}

	public ColumnMeta( String name, int position, IDataSet dataSet,
			IColumnMeta columnInJoinedDataSet ) throws LinkedDataModelException
	{
		this( dataSet, name, columnInJoinedDataSet.getDataType( ), position,
				ColumnDecorator.JOINED );
		this.columnInJoinedDataSet = columnInJoinedDataSet;
	}

	@Override
	public ColumnDecorator getDecorateType( ) throws LinkedDataModelException
	{
		return this.columnType;
	}

	@Override
	public IDataSet getDataSet( ) throws LinkedDataModelException
	{
		// A formula that has its own data set overrides the stored one; a formula returning null
		// falls back to the field.
		if ( formula != null )
		{
			if ( formula.getDataSet( ) != null )
				return formula.getDataSet( );
		}
		return this.dataSet;
	}

	@Override
	public String getName( ) throws LinkedDataModelException
	{
		return this.name;
	}

	@Override
	public int getDataType( ) throws LinkedDataModelException
	{
		return this.dataType;
	}

	public void setDataType( int dataType )
	{
		this.dataType = dataType;
	}

	@Override
	public int getPosition( ) throws LinkedDataModelException
	{
		// With a formula present, the formula's position is returned and the stored field is
		// ignored, including the maximum computed in the formula constructor.
		if ( formula != null )
			return formula.getPosition( );
		else
			return position;
	}

	@Override
	public int hashCode( )
	{
		// String.valueOf turns a null name into the text "null", so hashing does not throw;
		// columns that are equal share a name and therefore a hash.
		return String.valueOf( this.name ).hashCode( );
	}

	@Override
	public boolean equals( Object columnMeta )
	{
		if ( !( columnMeta instanceof ColumnMeta ) )
		{
			return false;
		}

		ColumnMeta that = (ColumnMeta) columnMeta;

		try
		{
			// Going through the getters means the formula's data set and position are the ones
			// compared. The joined-column clause passes whenever either side is null, so a joined
			// column equals an otherwise identical column that has no mirrored column.
			return equals( getDataSet( ), that.getDataSet( ) )
					&& getDataType( ) == that.getDataType( )
					&& getName( ).equals( that.getName( ) )
					&& getPosition( ) == that.getPosition( )
					&& getDecorateType( ).equals( that.getDecorateType( ) )
					&& equals( getFormula( ), that.getFormula( ) )
					&& ( getColumnInJoinedDataSet( ) == that.getColumnInJoinedDataSet( )
							|| ( getColumnInJoinedDataSet( ) == null || that.getColumnInJoinedDataSet( ) == null )
							|| getColumnInJoinedDataSet( )
									.equals( that.getColumnInJoinedDataSet( ) ) );
		}
		catch ( LinkedDataModelException e )
		{
			// Getter exceptions are rethrown unchecked because equals cannot declare checked
			// exceptions.
			throw new IllegalStateException( "The column meta data is wrong" );
		}
	}

	private boolean equals( Object o1, Object o2 )
	{
		if ( o1 == o2 )
		{
			return true;
		}
		if ( o1 == null || o2 == null )
		{
			return false;
		}
		return o1.equals( o2 );
	}

	public IFormula getFormula( )
	{
		return this.formula;
	}

	public IColumnMeta getColumnInJoinedDataSet( )
	{
		return this.columnInJoinedDataSet;
	}

	@Override
	public String getQualifiedName( ) throws LinkedDataModelException
	{
		// Joins the stored data set's name and the column name with two colons, as in
		// Orders::amount; unlike getDataSet, it ignores the formula's data set.
		return this.dataSet.getName()+"::"+this.name;
	}

	public void setColumnDecorator( ColumnDecorator decorator )
	{
		this.columnType = decorator;
	}
}
