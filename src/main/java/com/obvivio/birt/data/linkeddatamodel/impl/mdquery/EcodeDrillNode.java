/*
 * Rebuilds a value DrillNode tree as a tree of ecodes, translating each level's value through the
 * dictionary of the matching column, so level i uses columns.get(i).
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.List;

public class EcodeDrillNode extends DrillNode
{

	public EcodeDrillNode( DrillNode node, List<IColumnMeta> columns )
			throws LinkedDataModelException
	{
		// The node's value must be Comparable, and columns must hold at least one entry per tree
		// level from this node down.
		super( columns.get( 0 )
				.getDataSet( )
				.getDictionary( )
				.getColumnEcode( columns.get( 0 ).getPosition( ),
						(Comparable) node.getValue( ) ) );
		// Children are appended in the source node's order, not re-sorted by ecode.
		for ( DrillNode child : node.getChild( ) )
		{
			this.getChild( ).add( new EcodeDrillNode( child,
					columns.subList( 1, columns.size( ) ) ) );
		}

	}

	public EcodeDrillNode( Object value ) throws LinkedDataModelException
	{
		super( value );
	}

}
