/*
 * Computes time-function aggregations (periods-to-date, trailing periods, optionally shifted by a
 * parallel period) over a grouped aggregation result addressed by integer chains. The constructor
 * picks each aggregation definition that has a time function, keeps its value cursor and builds a
 * matching periods function in the same order, so the two lists share an index. It also fills each
 * cursor with every missing x/y edge combination so that empty cells still get a time value.
 * execute then maps each chain to a time member and asks the paired periods function for the
 * members it covers. It gathers their values from the cursor, or from the target cursor for nested
 * aggregations, and stores the aggregated result on the chain.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IParallelPeriod;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.IPeriodsFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ITimeFunction;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.ReferenceDate;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimeMember;
import com.obvivio.birt.data.linkeddatamodel.api.timefunction.TimePeriodType;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.timefunction.AbstractMDX;
import com.obvivio.birt.data.linkeddatamodel.impl.timefunction.TimeFunctionFactory;
import com.obvivio.birt.data.linkeddatamodel.impl.timefunction.TimeMemberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeFunctionCalculator 
{
	/**
	 * Cursors of the aggregations that have a time function; the entry at index i is paired with
	 * timeFunctions at index i.
	 */
	List<EcodeChainToAggrValue> candidateCursor = new ArrayList<EcodeChainToAggrValue>();
	List<IPeriodsFunction> timeFunctions = new ArrayList<IPeriodsFunction>();
	
	/**
	 * Keyed by aggregation name; maps a nested aggregation to the cursor of its target
	 * aggregation, whose values are read instead of its own.
	 */
	Map<String, EcodeChainToAggrValue> nestedAggrValueCursor = new HashMap<String, EcodeChainToAggrValue>();
	
	
	/**
	 * Constructor
	 * @param aggrDefinitions
	 * @param aggrValueCursor
	 * @throws LinkedDataModelException 
	 */
	public TimeFunctionCalculator(
			List<IAggregationDefinition> aggrDefinitions, AggrValueCursor aggrValueCursor) 
		throws LinkedDataModelException
	{
		for(int i=0; i<aggrDefinitions.size(); i++)
		{
			IAggregationDefinition aggrDefinition  = aggrDefinitions.get(i);
			ITimeFunction timeFunction = aggrDefinition.getTimeFunction();
			
			if(timeFunction != null)
			{
				candidateCursor.add((EcodeChainToAggrValue)aggrValueCursor.getEcodeChainToValue(aggrDefinition.getName()));
				
				// A nested aggregation takes its raw values from the target aggregation's cursor,
				// so that cursor is recorded here for execute.
				if ( aggrDefinition.getTargetAggregation( ) != null )
				{
					nestedAggrValueCursor.put( aggrDefinition.getName( ),
							(EcodeChainToAggrValue)aggrValueCursor.getEcodeChainToValue( aggrDefinition.getTargetAggregation( ).getName( ) ) );
				}
				
				// Added in the same iteration as the cursor, which keeps both lists index-aligned.
				timeFunctions.add(createTimeFunction(timeFunction));
			}
		}
		
		// add chain for time function
		if ( candidateCursor.size( ) > 0 )
		{
			// Missing chains are cached per group-level pair, e.g. two aggregations both at x=2,
			// y=1 share key "2_1", and the second reuses the set computed from the first cursor's
			// chains.
			Map<String, Set<EcodeChain>> missingEcodeChainsMap = new HashMap<String, Set<EcodeChain>>();
			
			for ( int i = 0; i < candidateCursor.size( ); i++ )
			{
				EcodeChainToAggrValue value = candidateCursor.get( i );
				
				int xLevel = value.getXGroupLevel( );
				int yLevel = value.getYGroupLevel( );
				
				String groupKey = xLevel + "_" + yLevel;
				
				Set<EcodeChain> missingEcodeChains = null;
				
				if ( missingEcodeChainsMap.containsKey( groupKey ) )
				{
					missingEcodeChains = missingEcodeChainsMap.get( groupKey );
				}
				else
				{
					missingEcodeChains = getMissingEcodeChains( value );
					missingEcodeChainsMap.put( groupKey, missingEcodeChains );
				}
				
				if ( missingEcodeChains != null )
				{
					for ( EcodeChain chain : missingEcodeChains )
					{
						// Adding each missing chain with a null value gives it an entry in the
						// chain set, so execute also computes a time-function result for
						// combinations that had no raw data.
						value.populateMissingEcodeChain( chain, null );
					}
				}
			}
		}
	}

	/**
	 * create time function instance

	 * @param function
	 * @return
	 * @throws LinkedDataModelException
	 */
	private IPeriodsFunction createTimeFunction( ITimeFunction function )
			throws LinkedDataModelException
	{
		IPeriodsFunction periodsFunction = null;
		IColumnMeta.ColumnDecorator toDatelevelType = null;
		IColumnMeta.ColumnDecorator paralevelType = null;
		
		toDatelevelType = toLevelType( function.getBaseTimePeriod( ).getType( ) );
		
		// A unit count of zero means a to-date function such as year-to-date; any other count
		// builds a trailing function over that many units.
		if ( function.getBaseTimePeriod( ).countOfUnit( ) == 0 )
		{
			periodsFunction = TimeFunctionFactory.createPeriodsToDateFunction( toDatelevelType,
					function.getBaseTimePeriod( ).isCurrent( ) );
		}
		else
		{
			periodsFunction = TimeFunctionFactory.createTrailingFunction( toDatelevelType,
					function.getBaseTimePeriod( ).countOfUnit( ) );
		}
		
		( (AbstractMDX) periodsFunction ).setReferenceDate( (ReferenceDate) function.getReferenceDate( ) );
		
		// With a relative period, the base function is wrapped so it is evaluated on a period
		// shifted by the parallel-period count.
		if ( function.getRelativeTimePeriod( ) != null )
		{
			paralevelType = toLevelType( function.getRelativeTimePeriod( )
					.getType( ) );
			
			IParallelPeriod parallelPeriod = TimeFunctionFactory.createParallelPeriodFunction( paralevelType,
					function.getRelativeTimePeriod( ).countOfUnit( ) );
			
			( (AbstractMDX) parallelPeriod ).setReferenceDate( (ReferenceDate) function.getReferenceDate( ) );
			
			periodsFunction = new PeriodsToDateWithParallel( parallelPeriod,
					periodsFunction );
		}

		return periodsFunction;
	}
	
	/**
	 * map a time period type to the column decorator of its level
	 * 
	 * @param timePeriodType
	 * @return
	 */
	private static IColumnMeta.ColumnDecorator toLevelType(
			TimePeriodType timePeriodType )
	{
		// WEEK maps to week-of-year and DAY to day-of-month; any other type yields null.
		if ( timePeriodType == TimePeriodType.YEAR )
		{
			return IColumnMeta.ColumnDecorator.YEAR;
		}
		else if ( timePeriodType == TimePeriodType.QUARTER )
		{
			return IColumnMeta.ColumnDecorator.QUARTER;
		}
		else if ( timePeriodType == TimePeriodType.MONTH )
		{
			return IColumnMeta.ColumnDecorator.MONTH;
		}
		else if ( timePeriodType == TimePeriodType.WEEK )
		{
			return IColumnMeta.ColumnDecorator.WEEKOFYEAR;
		}
		else if ( timePeriodType == TimePeriodType.DAY )
		{
			return IColumnMeta.ColumnDecorator.DAYOFMONTH;
		}
		return null;
	}
	
	/**
	 * execute the results
	 * @throws LinkedDataModelException 
	 */
	public void execute() throws LinkedDataModelException
	{
		for(int i=0;i<candidateCursor.size();i++)
		{
			EcodeChainToAggrValue values = candidateCursor.get(i);
			
			IColumnMeta[] metas = values.getGroupColumns();
			
			// compute the  positions and types of time level columns
			List<TimeLevelType> timeLevels = new ArrayList<TimeLevelType>();
			// Collects the index and level of each time column in the group columns; these indexes
			// are positions within every chain.
			for(int j=0;j<metas.length;j++)
			{
				IColumnMeta.ColumnDecorator decorator = metas[j].getDecorateType();
				// A joined column takes the decorator of its column in the joined data set, so
				// joined date columns still count as time levels.
				if(decorator == IColumnMeta.ColumnDecorator.JOINED&&((ColumnMeta)metas[j]).getColumnInJoinedDataSet()!=null)
				{
					decorator = ((ColumnMeta)metas[j]).getColumnInJoinedDataSet().getDecorateType();
				}
				// NONE and FORMULA columns are not time levels and are left out.
				if(decorator == IColumnMeta.ColumnDecorator.NONE
					||decorator == IColumnMeta.ColumnDecorator.FORMULA)
				{
					continue;
				}
				timeLevels.add(new TimeLevelType(j,decorator));
			}
			
			Set<EcodeChain> chains = values.getEcodeChainSet( );
			
			// With no chains there is nothing to compute, so the cursor's values are cleared.
			if ( chains.size( ) == 0 )
			{
				values.clearValues( );
			}
			else
			{
				Map<EcodeChain, Object> timeResult = new HashMap<EcodeChain, Object>( );
				
				EcodeChainToAggrValue targetCursor = values;
				
				boolean nestedAggr = false;
				
				if ( nestedAggrValueCursor.get( values.getAggrName( ) ) != null )
				{
					nestedAggr = true;
					targetCursor = nestedAggrValueCursor.get( values.getAggrName( ) );
				}
				
				for ( EcodeChain chain : chains )
				{
					// chainCode is overwritten below for each valid member, so the chain's own
					// array is copied first to keep the original key in the set intact.
					int[] chainCode = new int[chain.getChain( ).length];
					System.arraycopy( chain.getChain( ),
							0,
							chainCode,
							0,
							chain.getChain( ).length );
					
					// compute the seek member
					int[] memberValue = new int[timeLevels.size()];
					IColumnMeta.ColumnDecorator[] levelType = new IColumnMeta.ColumnDecorator[timeLevels.size()];
						
					// E.g. group columns [region, YEAR, MONTH] give time positions 1 and 2, so
					// chain [7, 3, 11] yields memberValue [3, 11].
					for(int j=0;j<memberValue.length;j++)
					{
						memberValue[j] = chainCode[timeLevels.get(j).getPosition()];
						levelType[j] = timeLevels.get(j).getColumnType();
					}
						
					TimeMember timeMember = new TimeMember(memberValue,levelType);
						
					//compute all valid members
						
					List<TimeMember> validMembers = timeFunctions.get( i )
							.getResult( 
									TimeMemberUtil.toMember( levelType, 
											values.getTimeFunction( ).getReferenceDate( ), 
											timeMember ) );

					List objList = new ArrayList( );

					// aggregation for all get values
					for ( int j = 0; j < validMembers.size( ); j++ )
					{
						// the chain code for each valid member
						for ( int p = 0; p < timeLevels.size( ); p++ )
						{
							// Only the time positions are replaced; non-time positions such as
							// region keep the current chain's codes.
							chainCode[timeLevels.get( p ).getPosition( )] = validMembers.get( j )
									.getMemberValue( )[p];
						}
						
						EcodeChain newChain = new EcodeChain( chainCode );
						// compute the aggregation
						Object obj = targetCursor.getAggrValue( newChain );

						// Null values are skipped, and list values are flattened so the aggregator
						// sees individual values.
						if ( obj != null )
						{
							//simple implementation for all the aggregation functions
							if( obj instanceof List)
								objList.addAll( (List) obj );
							else
								objList.add( obj );
						}
					}
					
					// A fresh aggregation instance is built for each chain, so no state carries
					// between chains.
					BaseAggregationInstance aggregationFunction = AggregationFunctionCreator.createAggregationFunction( values.getAggrFunction( ),
							nestedAggr );
					
					
					Object resultObj = aggregationFunction.getResultFromValueList( objList );
					timeResult.put( chain, resultObj );
				}
				
				
				// Results are kept in timeResult during the loop and written only after every
				// chain is done, so no chain's computation reads a result stored for another
				// chain.
				for ( EcodeChain chain : chains )
				{
					values.setTimeFunctionAggrValue( chain, timeResult.get( chain ) );
				}
			}
		}
	}
	
	/**
	 * check if same with target members
	 * 
	 * @param currentSeekMember
	 * @param currentTargetMember
	 * @return
	 */
	private boolean isSameWithCurrentTargetMember(
			int[] currentSeekMember, int[] currentTargetMember )
	{
		// Compares over the first array's length; callers pass edge keys of equal length.
		for ( int i = 0; i < currentSeekMember.length; i++ )
		{
			if ( currentSeekMember[i] != currentTargetMember[i] )
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * check if contains in current edge members
	 * 
	 * @param currentMembers
	 * @param newMember
	 * @return
	 */
	private boolean containInCurrentEdgeMembers(List<int[]> currentMembers, int[] newMember )
	{
		// Linear scan because int[] uses identity equality, so a set or List.contains would not
		// detect equal keys.
		for( int i = 0; i < currentMembers.size( ); i++ )
		{
			if(isSameWithCurrentTargetMember(currentMembers.get( i ), newMember))
				return true;
		}
		return false;
	}
	
	/**
	 * get the missing ecode chains to complete the relationship for time
	 * functions
	 * 
	 * @param value
	 * @return
	 */
	private Set<EcodeChain> getMissingEcodeChains(
			EcodeChainToAggrValue value )
	{
		// Splits each chain into its x-edge and y-edge keys, keeps the distinct keys of each edge,
		// and returns every cross-product combination not already in the chain set.
		int xGroupLevel = value.getXGroupLevel( );
		int yGroupLevel = value.getYGroupLevel( );
		
		List<int[]> edgeMember1 = new ArrayList<int[]>( );
		List<int[]> edgeMember2 = new ArrayList<int[]>( );

		Set<EcodeChain> chains = value.getEcodeChainSet( );

		for ( EcodeChain chain : chains )
		{
			int[] chainKey = chain.getChain( );
			int[] edgeKey1 = new int[xGroupLevel];
			int[] edgeKey2 = new int[yGroupLevel];
			// With x priority the x codes come first in the chain; otherwise the y codes do, and
			// the split is mirrored.
			if ( value.isXPriority( ) )
			{
				for ( int i = 0; i < xGroupLevel; i++ )
				{
					edgeKey1[i] = chainKey[i];
				}
				for ( int i = 0; i < yGroupLevel; i++ )
				{
					edgeKey2[i] = chainKey[xGroupLevel + i];
				}
			}
			else
			{
				for ( int i = 0; i < yGroupLevel; i++ )
				{
					edgeKey2[i] = chainKey[i];
				}
				for ( int i = 0; i < xGroupLevel; i++ )
				{
					edgeKey1[i] = chainKey[yGroupLevel + i];
				}
			}
			
			if(!containInCurrentEdgeMembers(edgeMember1, edgeKey1))
				edgeMember1.add( edgeKey1 );
			
			if(!containInCurrentEdgeMembers(edgeMember2, edgeKey2))
				edgeMember2.add( edgeKey2 );
		}

		Set<EcodeChain> addedChains = new HashSet<EcodeChain>( );

		// E.g. x=1, y=1 with chains [1,10] and [2,20] gives edge keys {1,2} and {10,20}, so [1,20]
		// and [2,10] are returned.
		for ( int i = 0; i < edgeMember1.size( ); i++ )
		{
			for ( int j = 0; j < edgeMember2.size( ); j++ )
			{
				int[] newMember = new int[xGroupLevel + yGroupLevel];
				// The new chain is assembled in the same edge order as the existing chains, so it
				// matches their layout.
				if ( value.isXPriority( ) )
				{
					for(int a=0;a<xGroupLevel;a++)
						newMember[a] = edgeMember1.get( i )[a];
					
					for(int a=0;a<yGroupLevel;a++)
						newMember[a+xGroupLevel] = edgeMember2.get( j )[a];
				}
				else
				{
					for(int a=0;a<yGroupLevel;a++)
						newMember[a] = edgeMember2.get( j )[a];
					
					for(int a=0;a<xGroupLevel;a++)
						newMember[a+yGroupLevel] = edgeMember1.get( i )[a];
				}
				
				EcodeChain newChain = new EcodeChain( newMember );
				
				// Existing chains are excluded, so the constructor only adds combinations that had
				// no entry.
				if (!chains.contains(newChain))
					addedChains.add( newChain );
			}
		}

		return addedChains;
	}
		
	/**
	 * time level type
	 */
	private class TimeLevelType
	{
		int position;
		IColumnMeta.ColumnDecorator levelType;
		
		public TimeLevelType(int position, IColumnMeta.ColumnDecorator levelType)
		{
			this.position = position;
			this.levelType = levelType;
		}
		
		/**
		 * get position
		 * @return
		 */
		public int getPosition()
		{
			return position;
		}
		
		/**
		 * get time level type
		 * @return
		 */
		public IColumnMeta.ColumnDecorator getColumnType()
		{
			return levelType;
		}
	}
}
