/*
 * Describes one column of a data set: its owning data set, name, qualified name, data type,
 * position and a decorator.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;

public interface IColumnMeta
{
	/**
	 * Decorators mark a column as plain, a formula, joined, a persisted formula, or a date-time
	 * part such as year or hour.
	 */
	public static enum ColumnDecorator
	{
		NONE( "none" ),
		FORMULA( "formula" ),
		JOINED("Joined"),
		PERSIST_FORMULA("persist_formula"),
		YEAR( "Year" ),
		QUARTER( "Quarter" ),
		MONTH( "Month" ),
		DAYOFMONTH( "DayOfMonth" ),
		DAYOFWEEK( "DayOfWeek" ),
		DAYOFYEAR( "DayOfYear" ),
		WEEKOFMONTH( "WeekOfMonth" ),
		WEEKOFYEAR( "WeekOfYear" ),
		HOUR( "Hour" ),
		MINUTE( "Minute" ),
		SECOND( "Second" );
				
		/**
		 * The stored text differs in case between constants, for example "none" and "Joined", so
		 * compare it exactly.
		 */
		private String value;
		ColumnDecorator( String value )
		{
			this.value = value;
		}
		
		public String getValue()
		{
			return value;
		}
	};
	public IDataSet getDataSet( ) throws LinkedDataModelException;
	
	public String getName( ) throws LinkedDataModelException;
	
	public int getDataType( ) throws LinkedDataModelException;
	
	public int getPosition( ) throws LinkedDataModelException;
	
	public ColumnDecorator getDecorateType( ) throws LinkedDataModelException;
	
	public String getQualifiedName( ) throws LinkedDataModelException;

	
}
