/*
 * Finds the links that connect a set of data sets, in two parallel forms: one over query links and
 * data sets, one over link definitions and alias data set definitions. Each form maps every data
 * set to the links touching it. It then searches depth-first for a chain from the last reached
 * data set to the next unreached one, and drops the data sets the chain passes. At the end,
 * duplicate links are removed and the first-seen order is kept.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.ILinkDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LinkPathFinder
{
	public static List<ILink> getLinkPath( Set<IDataSet> usedDataSet,
			List<ILink> links ) throws LinkedDataModelException
	{
		// Fewer than two data sets need no link, so the result is an empty list.
		if ( usedDataSet.size( ) < 2 )
			return new ArrayList<ILink>( );
		
		// The first loop only creates empty sets, and the second loop fills them. So every link is
		// listed under both of its ends, and a repeated put only ever replaces a set that is still
		// empty.
		Map<IDataSet, Set<ILink>> dataSet2LinkMap = new HashMap<IDataSet, Set<ILink>>( );
		for ( ILink link : links )
		{
			dataSet2LinkMap.put( link.getLeft( ).getDataSet( ),
					new HashSet<ILink>( ) );
			dataSet2LinkMap.put( link.getRight( ).getDataSet( ),
					new HashSet<ILink>( ) );
		}
		for ( ILink link : links )
		{
			IDataSet left = link.getLeft( ).getDataSet( );
			dataSet2LinkMap.get( left ).add( link );
			IDataSet right = link.getRight( ).getDataSet( );
			dataSet2LinkMap.get( right ).add( link );
		}

		List<IDataSet> remain = new ArrayList<IDataSet>( );
		remain.addAll( usedDataSet );
		// remain is a list copy of a Set, so which data sets become the first from and to depends
		// on the set's iteration order.
		IDataSet from = remain.get( 0 ), to = remain.get( 1 );
		List<ILink> path = new ArrayList<ILink>( );
		while ( true )
		{
			remain.remove( from );
			remain.remove( to );
			List<ILink> tempPath = new ArrayList<ILink>( );
			// If no chain reaches the target, an IncorrectStatus exception ends the whole search.
			if ( !findPath( tempPath, remain, from, to, dataSet2LinkMap ) )
			{
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.IncorrectStatus );
			}
			// Data sets on the chain count as reached, so they are never picked as a later target.
			for ( ILink link : tempPath )
			{
				remain.remove( link.getLeft( ).getDataSet( ) );
				remain.remove( link.getRight( ).getDataSet( ) );
			}
			path.addAll( tempPath );

			if ( remain.isEmpty( ) )
				break;
			
			// The next search starts at the last target, so the chains join end to end. Take data
			// sets A, B, C with links A–B and B–C. The search from A to B gives [A–B] and leaves
			// {C}. The search from B to C gives [B–C], so the result is [A–B, B–C].
			from = to;
			to = remain.get( 0 );
		}
		// One link can sit on more than one chain. The set records links already seen, while the
		// list keeps their first-seen order.
		Set<ILink> used = new HashSet<ILink>( );
		Iterator<ILink> it = path.iterator( );
		List<ILink> result = new ArrayList<ILink>( );
		while ( it.hasNext( ) )
		{
			ILink link = it.next( );
			if ( used.contains( link ) )
				continue;
			used.add( link );
			result.add( link );
		}
		return result;
	}

	// Depth-first search for a chain of links from "from" to "to", collected in path
	private static boolean findPath( List<ILink> path,
			List<IDataSet> remain, IDataSet from, IDataSet to,
			Map<IDataSet, Set<ILink>> map ) throws LinkedDataModelException
	{
		// A data set with no links cannot start a chain.
		if ( !map.containsKey( from ) )
			return false;
		for ( ILink link : map.get( from ) )
		{
			// Skipping links already on the path keeps the search from walking back along the same
			// link.
			if ( path.contains( link ) )
				continue;
			path.add( link );
			// A link touching the target at either end ends the search, and that link stays in
			// path.
			if( link.getLeft().getDataSet().equals( to ) || link.getRight( ).getDataSet( ).equals( to ) )
			{
				return true;
			}
			// Step to the far end of the link from the current data set.
			IDataSet newFrom = link.getLeft().getDataSet().equals( from )?link.getRight().getDataSet():link.getLeft().getDataSet();
			if(findPath( path, remain, newFrom, to, map ))
			{
				return true;
			}
			else
			{
				// This is a dead end, so the link is taken off and path holds only the current
				// chain.
				path.remove( path.size( ) -1 );
			}
		}
		return false;
	}
	
	/**
	 * Takes the same steps as the first getLinkPath, over link definitions and alias data set
	 * definitions. Here the links come first in the argument list.
	 */
	public static List<ILinkDefinition> getLinkPath( List<ILinkDefinition> links,
			Set<IAliasDataSetDefinition> usedDataSet) throws LinkedDataModelException
	{
		if ( usedDataSet.size( ) < 2 )
			return new ArrayList<ILinkDefinition>( );
		
		Map<IAliasDataSetDefinition, Set<ILinkDefinition>> dataSet2LinkMap = new HashMap<IAliasDataSetDefinition, Set<ILinkDefinition>>( );
		for ( ILinkDefinition link : links )
		{
			dataSet2LinkMap.put( link.getLeft( ).getDataSet( ),
					new HashSet<ILinkDefinition>( ) );
			dataSet2LinkMap.put( link.getRight( ).getDataSet( ),
					new HashSet<ILinkDefinition>( ) );
		}
		for ( ILinkDefinition link : links )
		{
			IAliasDataSetDefinition left = link.getLeft( ).getDataSet( );
			dataSet2LinkMap.get( left ).add( link );
			IAliasDataSetDefinition right = link.getRight( ).getDataSet( );
			dataSet2LinkMap.get( right ).add( link );
		}

		List<IAliasDataSetDefinition> remain = new ArrayList<IAliasDataSetDefinition>( );
		remain.addAll( usedDataSet );
		IAliasDataSetDefinition from = remain.get( 0 ), to = remain.get( 1 );
		List<ILinkDefinition> path = new ArrayList<ILinkDefinition>( );
		while ( true )
		{
			remain.remove( from );
			remain.remove( to );
			List<ILinkDefinition> tempPath = new ArrayList<ILinkDefinition>( );
			if ( !findPath( tempPath, remain, from, to, dataSet2LinkMap ) )
			{
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.IncorrectStatus );
			}
			for ( ILinkDefinition link : tempPath )
			{
				remain.remove( link.getLeft( ).getDataSet( ) );
				remain.remove( link.getRight( ).getDataSet( ) );
			}
			path.addAll( tempPath );

			if ( remain.isEmpty( ) )
				break;
			
			from = to;
			to = remain.get( 0 );
		}
		Set<ILinkDefinition> used = new HashSet<ILinkDefinition>( );
		Iterator<ILinkDefinition> it = path.iterator( );
		List<ILinkDefinition> result = new ArrayList<ILinkDefinition>( );
		while ( it.hasNext( ) )
		{
			ILinkDefinition link = it.next( );
			if ( used.contains( link ) )
				continue;
			used.add( link );
			result.add( link );
		}
		return result;
	}

	/**
	 * Mirrors the earlier findPath: the same skip, success and backtrack rules, over definitions.
	 */
	private static boolean findPath( List<ILinkDefinition> path,
			List<IAliasDataSetDefinition> remain, IAliasDataSetDefinition from, IAliasDataSetDefinition to,
			Map<IAliasDataSetDefinition, Set<ILinkDefinition>> map ) throws LinkedDataModelException
	{
		if ( !map.containsKey( from ) )
			return false;
		for ( ILinkDefinition link : map.get( from ) )
		{
			if ( path.contains( link ) )
				continue;
			path.add( link );
			if( link.getLeft().getDataSet().equals( to ) || link.getRight( ).getDataSet( ).equals( to ) )
			{
				return true;
			}
			IAliasDataSetDefinition newFrom = link.getLeft().getDataSet().equals( from )?link.getRight().getDataSet():link.getLeft().getDataSet();
			if(findPath( path, remain, newFrom, to, map ))
			{
				return true;
			}
			else
			{
				path.remove( path.size( ) -1 );
			}
		}
		return false;
	}
	
}
