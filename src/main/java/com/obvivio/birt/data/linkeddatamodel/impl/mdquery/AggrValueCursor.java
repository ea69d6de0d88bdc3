/*
 * Keeps one ecode-chain-to-value map per aggregation name in the inherited valueMapper.
 * getGroupColumns casts the stored map to EcodeChainToAggrValue, so it works only for entries of
 * that type.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableAggrValueCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.document.multidimensional.SerializableEcodeChainToValue;

public class AggrValueCursor extends SerializableAggrValueCursor implements IAggrValueCursor
{

	public void put( String aggrName, SerializableEcodeChainToValue values )
	{
		valueMapper.put( aggrName, values );
	}

	public IColumnMeta[] getGroupColumns( String aggrName )
	{
		return ( (EcodeChainToAggrValue) valueMapper.get( aggrName ) ).getGroupColumns( );
	}

	public IEcodeChainToValue getEcodeChainToValue( String aggrName )
	{
		return valueMapper.get( aggrName );
	}

}
