package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

/**
 * Reads an aggregation value for the current row.
 */
public class AggregationValueGetter implements IValueGetter
{

	private EcodeChainToAggrValue ecode2Aggr;
	private IColumn[] columns;

	public AggregationValueGetter( EcodeChainToAggrValue ecode2Aggr, IColumn[] xColumns,
			IColumn[] yColumns )
	{
		// The ecode chain puts one axis's group columns first: x before y, unless xPriority() is
		// false. Example: x level 2, y level 1, not x priority gives [y0, x0, x1].
		this.columns = new IColumn[ecode2Aggr.getXGroupLevel( ) + ecode2Aggr.getYGroupLevel( )];

		IColumn[] first = xColumns;
		IColumn[] second = yColumns;

		int firstCutOff = ecode2Aggr.getXGroupLevel( );
		int secondCutOff = ecode2Aggr.getYGroupLevel( );
		if ( !ecode2Aggr.xPriority( ) )
		{
			first = yColumns;
			second = xColumns;
			firstCutOff = ecode2Aggr.getYGroupLevel( );
			secondCutOff = ecode2Aggr.getXGroupLevel( );
		}

		for ( int i = 0; i < firstCutOff; i++ )
		{
			columns[i] = first[i];
		}

		for ( int i = 0; i < secondCutOff; i++ )
		{
			columns[i + firstCutOff] = second[i];
		}

		this.ecode2Aggr = ecode2Aggr;
	}

	public Object get( ) throws LinkedDataModelException
	{
		return ecode2Aggr.getAggrValue( createEcodeChain( ) );
	}

	/**
	 * Reads each column's current ecode, so the columns must be positioned on the row being
	 * evaluated.
	 */
	private EcodeChain createEcodeChain( ) throws LinkedDataModelException
	{
		int[] chain = new int[columns.length];
		for ( int i = 0; i < columns.length; i++ )
		{
			chain[i] = columns[i].getCurrentECode( );
		}
		return new EcodeChain( chain );
	}
}
