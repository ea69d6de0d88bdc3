/*
 * Collects distinct x- and y-edge ecode rows from full ecode rows, and can then add every
 * combination for mirrored groups. Each row passed to put is split at cutOff: the leading part
 * goes to first and the rest to second. Each part can be cut short by its drill node, and the part
 * is kept only once however often it recurs. xPriority decides whether first holds the x edge or
 * the y edge. Callers call put for every row, then finishPut once, then read getXEcodes and
 * getYEcodes.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IEdgeDefinition;

import it.uniroma3.mat.extendedset.intset.ConciseSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EdgeCursorPopulatorHelper
{
	/**
	 * Distinct leading parts, kept in first-seen order; firstTemp is the set used to check whether
	 * a part has already been kept.
	 */
	private List<int[]> first = new ArrayList<int[]>( );
	private List<int[]> second = new ArrayList<int[]>( );
	private Set<EcodeChain> firstTemp = new HashSet<EcodeChain>( );
	private Set<EcodeChain> secondTemp = new HashSet<EcodeChain>( );
	
	/**
	 * Split point of each row: positions 0 to cutOff-1 form the leading edge, and the rest forms
	 * the trailing edge.
	 */
	private int cutOff;
	private boolean xPriority;
	
	private DrillNode firstDrillNode;
	private DrillNode secondDrillNode;
	private IMultiDimensionalQuery mdQuery;
	
	public EdgeCursorPopulatorHelper( int cutOff, boolean xPriority,
			DrillNode xDrillNode, DrillNode yDrillNode,
			IMultiDimensionalQuery mdQuery )
	{
		this.cutOff = cutOff;
		this.xPriority = xPriority;
		this.mdQuery = mdQuery;

		// The prioritized edge takes the leading part of each row, so its drill node becomes
		// firstDrillNode.
		if ( this.xPriority )
		{
			this.firstDrillNode = xDrillNode;
			this.secondDrillNode = yDrillNode;
		}
		else
		{
			this.firstDrillNode = yDrillNode;
			this.secondDrillNode = xDrillNode;
		}
	}

	public void put( int[] ecodes ) throws LinkedDataModelException
	{
		populateFirst( ecodes );
		populateSecond( ecodes );
	}

	private void populateFirst( int[] ecodes ) throws LinkedDataModelException
	{
		// copyOf pads with zeros when the row is shorter than cutOff.
		EcodeChain ecodeChain1 = new EcodeChain( Arrays.copyOf( ecodes,
				this.cutOff ) );

		if ( this.firstDrillNode != null )
		{
			// A row that the drill node rejects adds nothing to this edge.
			if ( !replaceEcode( this.firstDrillNode, ecodeChain1 ) ) 
				return;
		}

		if ( !this.firstTemp.contains( ecodeChain1 ) )
		{
			this.first.add( ecodeChain1.getChain( ) );
			this.firstTemp.add( ecodeChain1 );
		}
	}

	private void populateSecond( int[] ecodes ) throws LinkedDataModelException
	{
		// When the length equals cutOff, the trailing part is an empty chain, which is still kept
		// once.
		if ( ecodes.length >= this.cutOff )
		{
			EcodeChain ecodeChain = new EcodeChain( Arrays.copyOfRange( ecodes,
					this.cutOff,
					ecodes.length ) );
			
			if ( secondDrillNode != null )
			{
				if ( !replaceEcode( this.secondDrillNode, ecodeChain ) ) 
					return;
			}

			if ( !this.secondTemp.contains( ecodeChain ) )
			{
				this.secondTemp.add( ecodeChain );
				this.second.add( ecodeChain.getChain( ) );
			}
		}
	}
	
	/**
	 * Asks the drill node how deep the chain may go. With accept 2, the chain [5,7,9,11] becomes
	 * [5,7,MAX,MAX]. A negative answer returns false, so the caller drops the row.
	 */
	private boolean replaceEcode( DrillNode node, EcodeChain ecodeChain ) throws LinkedDataModelException{
		int[] temp = ecodeChain.getChain( );
		int accept = node.accept( temp );
		
		if ( accept >= 0)
		{
			Arrays.fill( temp, accept, temp.length, Integer.MAX_VALUE );
			return true;
		}
		return false;
	}

	public List<int[]> getXEcodes( )
	{
		return xPriority ? first : second;
	}

	public List<int[]> getYEcodes( )
	{
		return xPriority ? second : first;
	}

	/**
	 * Each list is mirrored with its own edge definition: x goes with whichever list holds x, as
	 * chosen by xPriority.
	 */
	public void finishPut( ) throws LinkedDataModelException
	{
		if ( this.xPriority )
		{
			this.first = doMirror( mdQuery.getXEdge( ), first );
			this.second = doMirror( mdQuery.getYEdge( ), second );
		}
		else
		{
			this.second = doMirror( mdQuery.getXEdge( ), second );
			this.first = doMirror( mdQuery.getYEdge( ), first );
		}
	}

	/**
	 * Replaces the rows with every combination from mirrorStartGroup onward. The distinct prefixes
	 * of the rows are kept in first-seen order, then each later group column appends its candidate
	 * values. For example, prefix [3] followed by quarter and month columns gives [3,1,1],
	 * [3,1,2], [3,1,3], [3,2,4] and so on.
	 */
	private List<int[]> doMirror( IEdgeDefinition edge, List<int[]> ecodes ) throws LinkedDataModelException
	{
		// -1 means the edge has no mirroring, and the rows are returned as they are.
		if ( edge.getMirrorStartGroup( ) == -1 )
		{
			return ecodes;
		}
		
		// Mirroring and drill filters cannot be combined on one edge.
		if ( edge.getDrillFilter( ) != null )
		{
			throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.DoNotSupportShowEmptyCell4Drill );
		}
		
		LinkedHashSet<EcodeChain> ecodesChains = new LinkedHashSet<EcodeChain>( );
		
		for ( int i = 0; i < ecodes.size( ); i++ )
		{
			int[] current = ecodes.get( i );
			ecodesChains.add( new EcodeChain(Arrays.copyOf( current,
					edge.getMirrorStartGroup( ) ) ) );
		}
		
		List<int[]> available = new ArrayList<int[]>( );
		for( Iterator<EcodeChain> its = ecodesChains.iterator(); its.hasNext( ); )
		{
			available.add( its.next( ).getChain( ));
		}
		
		for ( int i = edge.getMirrorStartGroup( ); i < edge.getGroupColumns( )
				.size( ); i++ )
		{
			IAvailableEcodeGetter getter = null;
			if( edge.getGroupColumns( )
					.get( i )
					.getDecorateType( ) == IColumnMeta.ColumnDecorator.QUARTER )
			{
				getter = new QuarterAvailableEcodeGetter( );
			}
			else if( edge.getGroupColumns( )
					.get( i )
					.getDecorateType( ) == IColumnMeta.ColumnDecorator.MONTH )
			{
				// A month directly under a quarter gets only that quarter's three months; any
				// other month column gets all twelve.
				if ( i > 0
						&& edge.getGroupColumns( )
								.get( i - 1 )
								.getDecorateType( ) == IColumnMeta.ColumnDecorator.QUARTER )
				{
					getter = new MonthOfQuarterAvailableEcodeGetter( );
				}
				else
				{
					getter = new MonthOfYearAvailableEcodeGetter( );
				}
			}
			else
			{
				// Columns that are neither quarter nor month get the distinct values seen at
				// position i across all input rows, the same for every parent.
				ConciseSet values = new ConciseSet( );
				for( int[] temp : ecodes )
				{
					values.add( temp[i] );
				}
				getter = new NormalBreakHierarchyAvailableEcodeGetter( values.toArray( ) );	
			}
			
			available = populate( available, getter);
		}
		
		return available;
	}
	
	/**
	 * Builds the cross product: each base row is copied once for every value the getter gives for
	 * its last ecode. A row of length 0 passes -1 as its parent.
	 */
	private List<int[]> populate( List<int[]> base, IAvailableEcodeGetter getter )
	{
		List<int[]> result = new ArrayList<int[]>( );
		for( int[] temp : base )
		{
			int[] values = getter.get( temp.length == 0 ? -1 : temp[temp.length-1] );
			for( int i = 0; i < values.length; i++ )
			{
				int[] tobeAdd = new int[temp.length+1];
				System.arraycopy( temp, 0, tobeAdd, 0, temp.length );
				tobeAdd[tobeAdd.length-1] = values[i];
				result.add( tobeAdd );
			}
		}
		return result;
	}
	
	interface IAvailableEcodeGetter
	{
		int[] get( int parentEcode );
	}
	
	class NormalBreakHierarchyAvailableEcodeGetter implements IAvailableEcodeGetter
	{
		private int[] available;
		
		public NormalBreakHierarchyAvailableEcodeGetter( int[] available)
		{
			this.available = available; 
		}
		
		public int[] get( int parentEcode )
		{
			return available;
		}
		
	}
	
	class QuarterAvailableEcodeGetter implements IAvailableEcodeGetter
	{
		private int[] Q = { 1, 2, 3, 4};
		
		public int[] get( int year )
		{
			return Q;
		}
	}
	
	class MonthOfYearAvailableEcodeGetter implements IAvailableEcodeGetter
	{
		private int[] M = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		public int[] get( int parentEcode )
		{
			return M;
		}
	}
	
	/**
	 * A parent outside 1..4 yields the single value 0.
	 */
	class MonthOfQuarterAvailableEcodeGetter implements IAvailableEcodeGetter
	{
		private int[] Q1 = { 1, 2, 3 };
		private int[] Q2 = { 4, 5, 6 };
		private int[] Q3 = { 7, 8, 9 };
		private int[] Q4 = { 10, 11, 12 };

		public int[] get( int parentEcode )
		{
			switch ( parentEcode )
			{
				case 1 :
					return Q1;
				case 2 :
					return Q2;
				case 3 :
					return Q3;
				case 4 :
					return Q4;
				default :
					return new int[]{
						0
					};
			}
		}
	}
}
