package com.obvivio.birt.data.linkeddatamodel.example;

import com.obvivio.birt.data.linkeddatamodel.api.server.AliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.AliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.DataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.LinkedDataModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds a model definition to go with an InMemoryColumnLoaderCreator:
 *
 * <pre>
 * ModelBuilder b = new ModelBuilder( )
 *     .dataSet( "orders", true, new String[]{ "region", "customer", "amount" }, new int[]{ 5, 2, 3 } )
 *     .dataSet( "customers", true, new String[]{ "id", "name" }, new int[]{ 2, 5 } )
 *     .link( "orders::customer", "customers::id" );
 * LinkedDataModel model = b.build( "id", "model" );
 * Set&lt;IAliasColumnDefinition&gt; used = b.columns( "orders::region", "customers::name" );
 * </pre>
 *
 * Each data set gets an alias of its own name. Type codes are BIRT's: 2 integer, 3 double,
 * 5 string, 6 date.
 */
public class ModelBuilder
{
	private Set<IAliasDataSetDefinition> dataSets = new HashSet<IAliasDataSetDefinition>( );
	private Set<ILinkDefinition> links = new HashSet<ILinkDefinition>( );
	private Map<String, AliasColumnDefinition> columns = new HashMap<String, AliasColumnDefinition>( );

	public ModelBuilder dataSet( String name, boolean persist, String[] columnNames, int[] types )
			throws Exception
	{
		DataSetDefinition dataSet = new DataSetDefinition( name, persist );
		AliasDataSetDefinition alias = new AliasDataSetDefinition( name, dataSet );
		for ( int i = 0; i < columnNames.length; i++ )
		{
			AliasColumnDefinition column = new AliasColumnDefinition( alias,
					new ColumnDefinition( columnNames[i], dataSet, types[i] ) );
			alias.addColumn( column );
			columns.put( column.getQualifiedName( ), column );
		}
		dataSets.add( alias );
		return this;
	}

	public ModelBuilder link( String left, String right )
	{
		links.add( new LinkDefinition( column( left ), column( right ) ) );
		return this;
	}

	/**
	 * The alias column by its qualified name, dataSet::column.
	 */
	public AliasColumnDefinition column( String qualifiedName )
	{
		return columns.get( qualifiedName );
	}

	public Set<IAliasColumnDefinition> columns( String... qualifiedNames )
	{
		Set<IAliasColumnDefinition> result = new HashSet<IAliasColumnDefinition>( );
		for ( String name : qualifiedNames )
			result.add( column( name ) );
		return result;
	}

	public LinkedDataModel build( String uniqueId, String name )
	{
		return new LinkedDataModel( uniqueId, name, dataSets, links );
	}
}
