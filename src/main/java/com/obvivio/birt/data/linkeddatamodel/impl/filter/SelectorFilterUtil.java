/*
 * Narrows a column's rows to the positions that pass a collection of selector filters and returns
 * them as a compressed IntSet. applyFilterToColumn runs three stages in order: prebuilt indexes
 * (or positions carried directly by an IN_INDEX filter), then scans over the column's dictionary
 * codes, then row-by-row evaluation of whatever filters remain. Each stage only looks at the rows
 * the previous stage left. The dictionary stage compares integer codes, not values: each operand
 * is turned into a code, or a pair of neighbouring codes for range operators, through the target
 * column's dictionary. Those codes are then compared against the column data array, which holds
 * one code per row. Filters a stage has answered are removed from the caller's collection, and the
 * collection is cleared outright once no row survives.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IIndex;
import com.obvivio.birt.data.linkeddatamodel.api.IRandomAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.BaseQueryExecutor;
import com.obvivio.birt.data.linkeddatamodel.impl.IDummyIndex;
import com.obvivio.birt.data.linkeddatamodel.impl.util.LinkedDataSetColumnUtil;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class SelectorFilterUtil{
	private static Logger logger = Logger.getLogger( SelectorFilterUtil.class.getName( ) );

	/**
	 * apply filters on single column. return the matched position set.
	 * Filters that have been applied are removed from the given collection.
	 * 
	 * @param source
	 * @param filters
	 * @throws LinkedDataModelException
	 */
	public static IntSet applyFilterToColumn( IColumnMeta source, 
			Collection<ISelectorFilterDefinition> filters )
			throws LinkedDataModelException
	{
		// Formula columns are refused here with IncorrectStatus, while the helpers below return
		// null for them instead of throwing.
		if ( source.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
		{
			throw new LinkedDataModelException(
					LinkedDataModelException.ErrorCode.IncorrectStatus );
		}

		// null means no stage has restricted the rows yet; the dictionary scans read a null
		// candidate array as "visit every row".
		IntSet filtered = null;
		long start = System.currentTimeMillis( );
		
		// Removal of answered filters is deferred until after each loop, since the loops iterate
		// the filters collection itself.
		Set<ISelectorFilterDefinition> tobeRemoved = new HashSet<ISelectorFilterDefinition>( );
		for(ISelectorFilterDefinition filter: filters)
		{
			// Index stage: a null result means the filter could not be answered from an index and
			// is left for the later stages.
			IntSet filterResult = tryToApplyFilterOnIndex( source, filter );
			if(filterResult != null)
			{
				tobeRemoved.add( filter );
				if(filtered == null)
				{
					filtered = filterResult;
				}
				else
				{
					// Index results are intersected, so the filters combine with AND. Example:
					// rows {1,4,7} and {4,7,9} leave {4,7}.
					filtered.retainAll( filterResult );
				}
				
				if(filtered.size( ) == 0)
				{
					// An empty intersection cannot grow again under AND, so the remaining filters
					// need not be tried.
					break;
				}
			}
		}
		
		if(filtered != null && filtered.size( ) == 0)
		{
			// With no surviving row every remaining filter is moot, so the whole collection is
			// cleared, which also skips the final evaluation stage.
			filters.clear( );
		}
		else
		{
			filters.removeAll( tobeRemoved );
		}

		// Dictionary stage: each filter receives the current candidate rows and returns only those
		// of them that pass, so its result replaces filtered instead of being intersected. Filters
		// for which tryToApplyFilterOnDict returns null (formula columns, operators outside its
		// switch) stay in the collection.
		for(ISelectorFilterDefinition filter: filters)
		{
			IntSet dictResult = tryToApplyFilterOnDict( source, filter, filtered );
			if(dictResult == null)
			{
				continue;
			}
			else
			{
				filtered = dictResult;
				tobeRemoved.add( filter );
				
				if(filtered.size( ) == 0)
				{
					break;
				}
			}
		}
		
		if(filtered != null && filtered.size( ) == 0)
		{
			filters.clear( );
		}
		else
		{
			filters.removeAll( tobeRemoved );
		}
		
		// Filters still left are evaluated against actual column values, limited to the rows in
		// filtered.
		if(filters.isEmpty( ) == false)
		{
			//use index ,column data and evaluator to evaluate.
			IRandomAccessColumn column = ColumnFactory.createRandomAccessColumn( source, filtered );
			filtered = applyFilterDirectOnColumnData( column, filters );
		}
		
		long end = System.currentTimeMillis( );
		// Logged at FINE level with the elapsed milliseconds since start.
		logger.fine( "Filter out [" + filtered.size( ) + "] uses:" + ( end - start ) );
		return filtered;
	}
	
	/**
	 * Evaluates filters by walking the column row by row. One filter gets its own evaluator;
	 * several are registered in a FilterEvaluatorComposite. The evaluators are built over a
	 * SingleColumnValueGetter that wraps the same column the loop advances. With no filters the
	 * result is an empty set, not every row.
	 */
	public static IntSet applyFilterDirectOnColumnData( IColumn column, 
			Collection<ISelectorFilterDefinition> filters )
			throws LinkedDataModelException
	{
		IntSet filtered = new ConciseSet( );
		if( filters.isEmpty( ) == false)
		{
			//use index ,column data and evaluator to evaluate.
			IValueGetter valueGetter = new SingleColumnValueGetter( column );
			IFilterEvaluator filterEvaluator = null;
			if(filters.size( ) == 1 )
			{
				filterEvaluator =  FilterEvaluatorFactory.getEvaluator( filters.iterator( ).next( ), valueGetter );
			}
			else
			{
				filterEvaluator = new FilterEvaluatorComposite( );
				for(Iterator iterator = filters.iterator( ); iterator.hasNext( ); )
				{
					IFilterDefinition filter = ( ISelectorFilterDefinition ) iterator.next( );
					( ( FilterEvaluatorComposite ) filterEvaluator ).register( FilterEvaluatorFactory.getEvaluator( filter, valueGetter ) );
				}
			}
			
			// Each accepted row contributes column.getCurrentOffset(), the row's position, not a
			// loop count.
			while(column.next( ))
			{
				if(filterEvaluator.accept( ))
				{
					filtered.add( column.getCurrentOffset( ) );
				}
			}
		}
		
		return filtered;
	}
	
	/**
	 * Returns row positions for a filter that can be answered without scanning, or null when it
	 * cannot. An IN_INDEX filter carries its positions in its first operand, either as an int[]
	 * (copied into a ConciseSet) or as an IntSet (returned as is); any other operand type throws
	 * IncorrectStatus. IN_INDEX is checked before the formula test, so it is honoured even on
	 * formula columns. Other operators go to applyFilter.
	 */
	public static IntSet tryToApplyFilterOnIndex( IColumnMeta source,
			ISelectorFilterDefinition filter ) throws LinkedDataModelException
	{
		if ( filter.getOperator( ) == IFilterDefinition.FilterFunction.IN_INDEX )
		{
			Object results = filter.getOperands( )[0];
			if ( results instanceof int[] )
			{
				return toConciseSet((int[])results );
			}
			else if ( results instanceof IntSet )
			{
				return (IntSet)results;
			}
			else
			{
				throw new LinkedDataModelException(
						LinkedDataModelException.ErrorCode.IncorrectStatus );
			}
		}

		if ( source.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
		{
			return null;
		}

		IDataSet dset = source.getDataSet( );
		return applyFilter( dset, source, filter );
	}

	private static IntSet tryToApplyFilterOnDict( IColumnMeta source,
			ISelectorFilterDefinition filter, IntSet filtered ) throws LinkedDataModelException
	{
		if ( source.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
		{
			return null;
		}

		// Only the data set is taken from source; the codes themselves are resolved through the
		// filter's own target column.
		IDataSet dset = source.getDataSet( );
		// filter,source should be column
		return applyFilterBaseOnDictionary( dset, filter, filtered );

	}

	/**
	 * Maps each comparison operator to its dictionary scan, passing the candidate rows as an array
	 * (null for all rows) and wrapping the returned positions in a ConciseSet. Returns null,
	 * meaning "not handled", for formula targets and for any other operator.
	 */
	private static IntSet applyFilterBaseOnDictionary( IDataSet dataSet,
			ISelectorFilterDefinition filter, IntSet filtered )
			throws LinkedDataModelException
	{
		// dict is only applied at one column,also the sub query is able to
		// rewrite to one column.

		if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA )
		{
			return null;
		}

		switch ( filter.getOperator( ) )
		{
			case EQ :
				return toConciseSet( doEQ( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case NE :
				return toConciseSet( doNE( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case GT :
				return toConciseSet( doGT( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case GE :
				return toConciseSet( doGE( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case LT :
				return toConciseSet( doLT( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case LE :
				return toConciseSet( doLE( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case BETWEEN :
				return toConciseSet( doBETWEEN( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case NOT_BETWEEN :
				return toConciseSet( doNOTBETWEEN( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case IN :
				return toConciseSet( doIN( filter, (filtered == null)?null:filtered.toArray( ) ) );
			case NOT_IN :
				return toConciseSet( doNotIN( filter, (filtered == null)?null:filtered.toArray( ) ) );
			// Other operators are not answered from the dictionary.
			default :
				return null;
		}
	}

	private static IntSet toConciseSet( int[] array )
	{
		// Adding to a set drops any repeated position, whatever order the scan produced the
		// positions in.
		ConciseSet cs = new ConciseSet( );
		for ( int i = 0; i < array.length; i++ )
		{
			cs.add( array[i] );
		}
		return cs;
	}
	
	/**
	 * Converts the operand to the target column's data type and resolves it to one dictionary
	 * code. Integer.MAX_VALUE is treated as "no code": no row can match, so an empty array is
	 * returned before the column data is even fetched.
	 */
	public static int[] doEQ( ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int ecode = getEcode( filter,
				FilterOperandUtil.getEQOperandValue( getTargetColumnDataType( filter ),
						filter.getOperands( )[0] ) );
		if ( ecode == Integer.MAX_VALUE )
		{
			return feeder.get( );
		}

		// data holds one code per row, indexed by row position, so data[i] is compared directly
		// with the operand's code.
		int[] data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );
		
		return doEQ( filtered, data, feeder, ecode );
		
	}

	private static int[] doEQ( int[] filtered, int[] data, ArrayFeeder feeder,
			int ecode )
	{
		// With filtered null every row index is visited; otherwise only the candidate positions
		// are visited, and these must be valid indexes into data. The output keeps the visiting
		// order.
		if ( filtered == null )
		{
			for ( int i = 0; i < data.length; i++ )
			{
				if ( ecode == data[i] )
				{
					feeder.add( i );
				}
			}

		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{
				final int i = filtered[j];
				if ( ecode == data[i] )
				{
					feeder.add( i );
				}
			}
		}

		return feeder.get( );
	}

	/**
	 * Unlike doEQ, the MAX_VALUE case is handled inside the private doNE, which doNotIN also
	 * reaches for single-code lists.
	 */
	public static int[] doNE( ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int ecode = getEcode( filter, FilterOperandUtil.getNEOperandValue(getTargetColumnDataType( filter ),
				filter.getOperands( )[0] ) );
		
		int[] data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );
		return doNE( filtered, data, feeder, ecode );
	}
	
	private static int[] doNE( int[] filtered, int[] data, ArrayFeeder feeder,
			int ecode )
	{
		if ( ecode == Integer.MAX_VALUE )
		{
			// the value is not in the dictionary, so every candidate row matches
			if ( filtered != null )
			{
				// The caller's candidate array itself is returned, not a copy.
				return filtered;
			}
			for ( int i = 0; i < data.length; i++ )
			{
				feeder.add( i );
			}
			return feeder.get( );
		}
		
		if ( filtered == null )
		{

			for ( int i = 0; i < data.length; i++ )
			{
				if ( ecode != data[i] )
				{
					feeder.add( i );
				}
			}

		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{

				final int i = filtered[j];
				if ( ecode != data[i] )
				{
					feeder.add( i );
				}
			}
		}

		return feeder.get( );
	}
	
	/**
	 * GT becomes a GE scan on a code threshold. The threshold starts at the second code of the
	 * operand's pair, and an equal pair steps one past it. Example: pair {7,7} gives threshold 8,
	 * so code 7 is excluded; pair {7,8} also gives 8.
	 */
	public static int[] doGT( ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int[] ecodes = getAdjacent( filter,
				FilterOperandUtil.getGTOperandValue(getTargetColumnDataType( filter ),
						filter.getOperands( )[0] ) );
		int ecode = ecodes[1];
		if ( ecodes[0] == ecodes[1] )
		{
			ecode++;
		}
		
		doGE( filter, filtered, feeder, ecode );
		return feeder.get( );
	}
	
	public static int[] doGE( ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int[] ecodes = getAdjacent( filter,
				FilterOperandUtil.getGEOperandValue( getTargetColumnDataType(filter),
						filter.getOperands( )[0] ));
		// No adjustment for GE: an equal pair keeps the operand's own code inside the range.
		int ecode = ecodes[1];
		
		doGE( filter, filtered, feeder, ecode );
		return feeder.get( );
	}

	private static void doGE( ISelectorFilterDefinition filter, int[] filtered,
			ArrayFeeder feeder, int ecode ) throws LinkedDataModelException
	{
		// Range scans compare codes with >= and <=, so they assume the dictionary orders codes the
		// same way as the values they stand for.
		int[] data;
		data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );
		if ( filtered == null )
		{
			for ( int i = 0; i < data.length; i++ )
			{
				if ( data[i] >= ecode )
				{
					feeder.add( i );
				}
			}

		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{
				final int i = filtered[j];
				if ( data[i] >= ecode )
				{
					feeder.add( i );
				}
			}
		}
	}
	

	public static int[] doLE( ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int[] ecodes = getAdjacent( filter,
				FilterOperandUtil.getLEOperandValue(getTargetColumnDataType( filter ),
						filter.getOperands( )[0] ));
		// LE uses the first code of the pair unchanged as its upper bound.
		int ecode = ecodes[0];
		
		doLE( filter, filtered, feeder, ecode );
		return feeder.get( );
	}

	/**
	 * Filter to get the result that match < value
	 */
	public static int[] doLT( ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int[] ecodes = getAdjacent( filter,
				FilterOperandUtil.getLTOperandValue(getTargetColumnDataType( filter ),
						filter.getOperands( )[0] ) );
		// Mirror of doGT: an equal pair steps the threshold one below. Example: {5,5} gives 4, so
		// rows need code 4 or less; {4,5} also gives 4.
		int ecode = ecodes[0];
		if ( ecodes[0] == ecodes[1] )
		{
			ecode--;
		}
		doLE( filter, filtered, feeder, ecode );
		return feeder.get( );
	}

	private static void doLE( ISelectorFilterDefinition filter, int[] filtered,
			ArrayFeeder feeder, int ecode ) throws LinkedDataModelException
	{
		int[] data;
		data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );
		if ( filtered == null )
		{

			for ( int i = 0; i < data.length; i++ )
			{
				if ( data[i] <= ecode )
				{
					feeder.add( i );
				}
			}

		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{

				final int i = filtered[j];
				if ( data[i] <= ecode )
				{
					feeder.add( i );
				}
			}
		}
	}
	
	public static int[] doBETWEEN( ISelectorFilterDefinition filter ,int[] filtered)
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		// Inclusive range on codes: a row's code must be at least the second code of the low
		// operand's pair and at most the first code of the high operand's pair. Example: low pair
		// {3,4} and high pair {9,9} keep codes 4 through 9.
		int[] ecodes1 = getAdjacent( filter,
				FilterOperandUtil.getBetweenOperandValue( getTargetColumnDataType(filter ),
						filter.getOperands( )[0] ) );

		int[] ecodes2 = getAdjacent( filter,
				FilterOperandUtil.getBetweenOperandValue( getTargetColumnDataType(filter ),
						filter.getOperands( )[1] ) );

		int[] data;
		data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );

		if ( filtered == null )
		{
			for ( int i = 0; i < data.length; i++ )
			{
				if ( data[i] >= ecodes1[1] && data[i] <= ecodes2[0] )
				{
					feeder.add( i );
				}
			}

		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{

				final int i = filtered[j];
				if ( data[i] >= ecodes1[1] && data[i] <= ecodes2[0] )
				{
					feeder.add( i );
				}
			}
		}

		return feeder.get( );
	}
	
	public static  int[] doNOTBETWEEN(  ISelectorFilterDefinition filter,int[] filtered )
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		// Complement of BETWEEN, with the bounds pushed outward when a pair is equal. Example: low
		// {3,3} and high {8,8} give ecode1 2 and ecode2 9, so codes 2 and below or 9 and above are
		// kept, and 3 through 8 are dropped.
		int[] ecodes1 = getAdjacent( filter,
				FilterOperandUtil.getBetweenOperandValue(getTargetColumnDataType( filter ),
						filter.getOperands( )[0] ) );
		int ecode1 = ecodes1[0];
		if ( ecodes1[0] == ecodes1[1] )
		{
			ecode1--;
		}
		int[] ecodes2 = getAdjacent( filter,
				FilterOperandUtil.getBetweenOperandValue(getTargetColumnDataType(filter ),
						filter.getOperands( )[1] ) );
		int ecode2 = ecodes2[1];
		if ( ecodes2[0] == ecodes2[1] )
		{
			ecode2++;
		}
		
		int[] data;
		data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );

		if ( filtered == null )
		{
			for ( int i = 0; i < data.length; i++ )
			{
				if ( data[i] <= ecode1 || data[i] >= ecode2 )
				{
					feeder.add( i );
				}
			}

		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{

				final int i = filtered[j];
				if ( data[i] <= ecode1 || data[i] >= ecode2 )
				{
					feeder.add( i );
				}
			}
		}

		return feeder.get( );
	}

	public static int[] doIN( ISelectorFilterDefinition filter ,int[] filtered)
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );

		int[] ecodes = getInEcode( filter,
				FilterOperandUtil.getINOperandValue(getTargetColumnDataType( filter ),
						( Set<?> ) filter.getOperands( )[0] ) );
		// The private doIN and doNotIN use Arrays.binarySearch, which needs sorted codes. A single
		// code falls back to the EQ scan.
		Arrays.sort( ecodes );
		if ( ecodes.length == 1 )
		{
			return doEQ( filtered, filter.getTargetColumn( ).getDataSet( ).getColumnData( filter.getTargetColumn( ) ), feeder,
					ecodes[0] );
		}
		return doIN( filter, filtered, feeder, ecodes );
	}

	/**
	 * For a joined ColumnMeta the operand is converted to the data type of the column it points to
	 * in the joined data set, not the wrapper's own type.
	 */
	private static int getTargetColumnDataType( ISelectorFilterDefinition filter )			
			throws LinkedDataModelException
	{
		IColumnMeta cm = filter.getTargetColumn( );
		if ( cm instanceof ColumnMeta
				&& cm.getDecorateType( ) == IColumnMeta.ColumnDecorator.JOINED )
		{
			cm = ( ( ColumnMeta ) cm ).getColumnInJoinedDataSet( );
		}
		return cm.getDataType( );

	}

	public static int[] doNotIN( ISelectorFilterDefinition filter ,int[] filtered)
			throws LinkedDataModelException
	{
		ArrayFeeder feeder = new ArrayFeeder( );
	
		int[] ecodes = getInEcode( filter,
				FilterOperandUtil.getINOperandValue(getTargetColumnDataType( filter ),
						( Set<?> ) filter.getOperands( )[0] ) );
		// A single code goes to doNE, which keeps every candidate when that code is the MAX_VALUE
		// "no code" marker.
		Arrays.sort( ecodes );
		if ( ecodes.length == 1 )
		{
			return doNE( filtered, filter.getTargetColumn( ).getDataSet( ).getColumnData( filter.getTargetColumn( ) ), feeder,
					ecodes[0] );
		}
		return doNotIN( filter, filtered, feeder, ecodes );
	}

	private static int[] doIN( ISelectorFilterDefinition filter,int[] filtered,ArrayFeeder feeder, int[] ecodes )
			throws LinkedDataModelException
	{
		int[] data;
		data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );

		// Above 100 codes, each row is checked with a binary search. At or below 100, each code
		// gets its own pass over the rows, which emits positions grouped by code rather than in
		// row order.
		if ( ecodes.length > 100 )
		{
			if ( filtered == null )
			{
				for ( int i = 0; i < data.length; i++ )
				{
					if ( Arrays.binarySearch( ecodes, data[i] ) >= 0 )
					{
						feeder.add( i );
					}
				}
			}
			else
			{
				for ( int j = 0; j < filtered.length; j++ )
				{
					final int i = filtered[j];
					if ( Arrays.binarySearch( ecodes, data[i]) >= 0 )
					{
						feeder.add( i );
					}
				}
			}
		}
		else
		{
			if ( filtered == null )
			{
				for ( int i = 0; i < ecodes.length; i++ )
				{
					int temp = ecodes[i];
					for ( int j = 0; j < data.length; j++ )
					{
						if ( temp == data[j] )
						{
							feeder.add( j );
						}
					}
				}
			}
			else
			{
				for ( int i = 0; i < ecodes.length; i++ )
				{
					int temp = ecodes[i];
					for ( int j = 0; j < filtered.length; j++ )
					{
						if ( temp == data[filtered[j]] )
						{
							feeder.add( filtered[j] );
						}
					}
				}
			}
		}
		int[] result = feeder.get();
		// The sort restores ascending order for the per-code passes. Example: codes {2,5} over
		// rows whose codes are [5,2,5] emit 1,0,2 and sort to 0,1,2.
		Arrays.sort( result );
		return result;
	}
	
	/**
	 * Keeps rows whose code is absent from the sorted list, using binary search whatever the list
	 * size.
	 */
	private static int[] doNotIN( ISelectorFilterDefinition filter,int[] filtered,ArrayFeeder feeder, int[] ecodes )
			throws LinkedDataModelException
	{
		int[] data;
		data = filter.getTargetColumn( )
				.getDataSet( )
				.getColumnData( filter.getTargetColumn( ) );
		
		if ( filtered == null )
		{
			for ( int i = 0; i < data.length; i++ )
			{
				if ( Arrays.binarySearch( ecodes, data[i]) < 0 )
				{
					feeder.add( i );
				}
			}
		}
		else
		{
			for ( int j = 0; j < filtered.length; j++ )
			{
				final int i = filtered[j];
				if (Arrays.binarySearch( ecodes, data[i]) < 0)
				{
					feeder.add( i );
				}
			}
		}

		return feeder.get( );
		
	}

	
	/**
	 * Resolves one operand to a code along three routes chosen by the target's decorator. A plain
	 * column asks its own data set's dictionary. A joined column asks the dictionary of the column
	 * it points to, except date columns, which go through BaseQueryExecutor.getEcode. Any other
	 * target goes straight to BaseQueryExecutor.getEcode. The joined route casts the target to
	 * ColumnMeta.
	 */
	private static int getEcode( ISelectorFilterDefinition filter, Object obj )
			throws LinkedDataModelException
	{
		int ecode;
		if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
		{
			ecode = filter.getTargetColumn( )
					.getDataSet( )
					.getDictionary( )
					.getColumnEcode( filter.getTargetColumn( ).getPosition( ),
							( Comparable<?> ) obj );
		}
		else if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.JOINED)
		{
			ColumnMeta meta = ((ColumnMeta)filter.getTargetColumn( ));
			if (LinkedDataSetColumnUtil.isDateColumn( meta.getColumnInJoinedDataSet( ) ))
			{
				return BaseQueryExecutor.getEcode( meta.getColumnInJoinedDataSet( ), obj);
			}
		
			ecode = meta.getColumnInJoinedDataSet( )
					.getDataSet( )
					.getDictionary( )
					.getColumnEcode( meta.getColumnInJoinedDataSet( ).getPosition( ),
							( Comparable<?> ) obj );
		}
		else
		{
			ecode = BaseQueryExecutor.getEcode( filter.getTargetColumn( ),
					obj );
		}
		return ecode;
	}

	private static int[] getInEcode( ISelectorFilterDefinition filter, Set obj )
			throws LinkedDataModelException
	{
		// Position k of the result holds the code of the k-th value returned by the set's
		// iterator, routed the same three ways as getEcode.
		int[] ecode = new int[obj.size( )];

		Object value;
		int offset = -1;
		for ( Iterator<?> itr = obj.iterator( ); itr.hasNext( ); )
		{
			offset++;
			value = itr.next( );
			if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
			{
				ecode[offset] = filter.getTargetColumn( )
						.getDataSet( )
						.getDictionary( )
						.getColumnEcode( filter.getTargetColumn( )
								.getPosition( ), ( Comparable<?> ) value );
			}
			else if ( filter.getTargetColumn( ).getDecorateType( ) ==IColumnMeta.ColumnDecorator.JOINED )
			{
				ColumnMeta meta = ( ( ColumnMeta ) filter.getTargetColumn( ) );
				if (LinkedDataSetColumnUtil.isDateColumn( meta.getColumnInJoinedDataSet( ) ))
				{
					ecode[offset] = BaseQueryExecutor.getEcode( meta.getColumnInJoinedDataSet( ) ,( Comparable<?> ) value);
				}
				else
				{
					ecode[offset] = meta.getColumnInJoinedDataSet( )
							.getDataSet( )
							.getDictionary( )
							.getColumnEcode( meta.getColumnInJoinedDataSet( )
									.getPosition( ), ( Comparable<?> ) value );
				}
			}
			else
			{
				ecode[offset] = BaseQueryExecutor.getEcode( filter.getTargetColumn( ),
						value );
			}
		}
		return ecode;
	}
	
	/**
	 * Holds one code as base; isEmpty reports the same Integer.MAX_VALUE "no code" marker that
	 * doEQ and doNE test.
	 */
	private abstract static class BaseSingle implements IEcodeComparator
	{
		protected int base;
		public BaseSingle( int base )
		{
			this.base = base;
		}
		
		public boolean isEmpty( )
		{
			return base == Integer.MAX_VALUE;
		}
	}
	
	private interface IEcodeComparator
	{
		boolean evaluate( int order );
		
		boolean isEmpty( );
	}

	/**
	 * Returns a pair of codes for a range operand. For plain columns, and for joined columns with
	 * non-numeric operands, the dictionary's getAdjacent supplies the pair. Otherwise the single
	 * code from BaseQueryExecutor.getEcode is duplicated, so callers treat it as an exact hit.
	 * Example: code 5 becomes {5,5}, which doGT turns into threshold 6.
	 */
	private static int[] getAdjacent( ISelectorFilterDefinition filter,
			Object obj ) throws LinkedDataModelException
	{
		int[] ecode;
		if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
		{
			ecode = filter.getTargetColumn( )
					.getDataSet( )
					.getDictionary( )
					.getAdjacent( filter.getTargetColumn( ).getPosition( ),
							( Comparable<?> ) obj );
		}
		else if (  filter.getTargetColumn( )
				.getDecorateType( ) == IColumnMeta.ColumnDecorator.JOINED && !(obj instanceof Number))
		{
		
			IColumnMeta meta = ((ColumnMeta)filter.getTargetColumn( )).getColumnInJoinedDataSet( );
			return meta.getDataSet( ).getDictionary( )
					.getAdjacent( meta.getPosition( ), ( Comparable<?> ) obj );
		}
		else
		{
			int ecodeValue = BaseQueryExecutor.getEcode( filter.getTargetColumn( ),
					obj );
			ecode = new int[]{
					ecodeValue, ecodeValue
			};
		}
		return ecode;
	}

	/**
	 * Index path for EQ and IN only. It returns null, leaving the filter to later stages, when the
	 * source is a joined date column, when the data set has no index for source or only an
	 * IDummyIndex, or for any other operator.
	 */
	private static IntSet applyFilter( IDataSet dataSet, IColumnMeta source,
			ISelectorFilterDefinition filter ) throws LinkedDataModelException
	{
		if ( source.getDecorateType( ) ==IColumnMeta.ColumnDecorator.JOINED )
		{
			IColumnMeta realColumn = ((ColumnMeta)source).getColumnInJoinedDataSet( );
			if ( LinkedDataSetColumnUtil.isDateColumn( realColumn ) )
			{
				return null;
			}
		}
		
		switch ( filter.getOperator( ) )
		{
			case EQ :
			{
				IIndex index = dataSet.getIndex( source );
				if ( index != null && !( index instanceof IDummyIndex ) )
				{
					Comparable<?> obj = ( Comparable<?> ) FilterOperandUtil.getEQOperandValue( getTargetColumnDataType( filter ),
							filter.getOperands( )[0] );
					// A plain target is looked up in the source data set's dictionary, while a
					// joined target uses the dictionary of the joined column's own data set.
					if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
					{
						return index.getIndex( dataSet.getDictionary( )
								.getColumnEcode( filter.getTargetColumn( )
										.getPosition( ),
										(Comparable<?>)obj	 ) );
					}
					else if ( filter.getTargetColumn( ).getDecorateType( ) ==IColumnMeta.ColumnDecorator.JOINED )
					{
						IColumnMeta real = ( ( ColumnMeta ) filter.getTargetColumn( ) ).getColumnInJoinedDataSet( );
						return index.getIndex( real.getDataSet( )
								.getDictionary( )
								.getColumnEcode( real.getPosition( ), (Comparable<?>)obj ) );
					}
					else
					{
						try
						{
							// Other decorators use the operand, converted to an integer, directly
							// as the index key; conversion failures are rethrown wrapped as
							// LinkedDataModelException.
							return index.getIndex( DataTypeUtil.toInteger( obj )
									.intValue( ) );
						}
						catch ( BirtException e )
						{
							throw LinkedDataModelException.wrap( e );
						}
					}
				}
				return null;
			}
			case IN :
			{
				IIndex index = dataSet.getIndex( source );
				if ( index != null && !( index instanceof IDummyIndex ) )
				{
					if ( filter.getTargetColumn( ).getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE
							|| filter.getTargetColumn( )
									.getDecorateType( ) == IColumnMeta.ColumnDecorator.JOINED )
					{
						int[] ecodes = getInEcode( filter,
								FilterOperandUtil.getINOperandValue( getTargetColumnDataType( filter ),
										( Set<?> ) filter.getOperands( )[0] ) );
						// Codes go into a Set, so values that share a code are looked up once.
						// Targets other than plain or joined fall through to null.
						Set<Integer> inEcodes = new HashSet<Integer>( );
						for ( int i = 0; i < ecodes.length; i++ )
						{
							inEcodes.add( ecodes[i] );
						}

						return index.getIndex( inEcodes );
					}
				}
				return null;
			}
		}
		return null;
	}
}
