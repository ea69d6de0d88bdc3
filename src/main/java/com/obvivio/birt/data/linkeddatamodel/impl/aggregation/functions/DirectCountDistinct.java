/*
 * Counts the distinct target column values within each group of source column rows, working with
 * dictionary codes rather than decoded values. The constructor pairs two helpers. An IEcodeGetter
 * decides which target offsets belong to the current source node: its leaf rows, its child nodes
 * or its ancestor. A DistinctValueFeeder either flags codes in a boolean array sized to the
 * dictionary, or buffers every code and counts the distinct ones after sorting. Callers must call
 * start, then onRow for each source node, then finish, which stores the distinct count and appends
 * it to valueHolder.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.ArrayFeeder;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation;

import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.data.DataType;

public class DirectCountDistinct implements IDirectAggregation
{
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	private int countResult;
	private DistinctValueFeeder arrayFeeder;
	private List<Object> valueHolder;
	private IEcodeGetter getter;

	public DirectCountDistinct(IColumn sourceColumn,
			IColumnMeta targetColumn, List<Object> valueHolder)
			throws LinkedDataModelException
	{
		this.sourceColumn = sourceColumn;
		this.valueHolder = valueHolder;

		this.targetColumn = ColumnFactory.createDirectAccessColumn( targetColumn );

		// The dictionary size bounds the code range only for non-integer columns with a positive
		// value count; otherwise Integer.MAX_VALUE marks the range as unknown, and that value
		// steers every branch below to the buffering feeder.
		int distinctValuesInEcode = ( targetColumn.getDataType( ) != DataType.INTEGER_TYPE && getColumnValueCount( targetColumn ) > 0 )
				? getColumnValueCount( targetColumn ) : Integer.MAX_VALUE;
		if ( this.targetColumn.isLeaf( ) )
		{
			getter = new LeafEcodeGetter( this.sourceColumn, this.targetColumn );
			// Past 1,000,000,000 possible codes, codes are buffered and sorted; at or below that
			// limit, a flag array indexed by code is used.
			if ( distinctValuesInEcode > 1000000000 )
				arrayFeeder = new ActualDataBasedColumnDistinctValueFeeder( );
			else
				arrayFeeder = new DictionaryBasedColumnDistinctValueFeeder( getColumnValueCount( targetColumn ) );
		}
		else if ( this.targetColumn.getPosition( ) > this.sourceColumn.getPosition( ) )
		{
			getter = new ChildNodeEcodeGetter( this.sourceColumn, this.targetColumn );
			// The flag array is chosen only when the source column has more entries than the
			// dictionary has codes; for example, 500 source entries against 40 codes picks the
			// array, while 30 entries would buffer.
			if ( sourceColumn.size( ) > distinctValuesInEcode )
				arrayFeeder = new DictionaryBasedColumnDistinctValueFeeder( distinctValuesInEcode );
			else
				arrayFeeder = new ActualDataBasedColumnDistinctValueFeeder( );
		}
		else
		{
			getter = new ParentNodeEcodeGetter( this.sourceColumn, this.targetColumn );
			// For ancestor lookups, the flag array is used only when the source column is
			// unfiltered and the code range is known and at most 1,000,000,000.
			if ( !sourceColumn.filtered( ) && distinctValuesInEcode <= 1000000000)
				arrayFeeder = new DictionaryBasedColumnDistinctValueFeeder( distinctValuesInEcode );
			else
				arrayFeeder = new ActualDataBasedColumnDistinctValueFeeder( );
		}
	}

	/**
	 * Returns the number of dictionary values for the target column. For a JOINED column the count
	 * comes from the underlying column in the joined data set, which requires the meta object to
	 * be a ColumnMeta.
	 */
	private int getColumnValueCount( IColumnMeta targetColumn ) throws LinkedDataModelException
	{
		if ( targetColumn.getDecorateType( ) != IColumnMeta.ColumnDecorator.JOINED )
			return targetColumn.getDataSet( )
					.getDictionary( )
					.getColumnValueCount( targetColumn.getPosition( ) );
		else
		{
			IColumnMeta meta = ( (ColumnMeta)targetColumn ).getColumnInJoinedDataSet( );
			return meta.getDataSet( )
					.getDictionary( )
					.getColumnValueCount( meta.getPosition( ) );
		}
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #start()
	 */
	public void start( ) throws LinkedDataModelException
	{
		countResult = 0;
		// Clears the collected codes so that each group starts empty; skipping this would merge
		// codes from earlier groups into the count.
		arrayFeeder.reset( );
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #finish()
	 */
	public void finish( ) throws LinkedDataModelException
	{
		// The distinct count is computed only here: the flag array is scanned end to end, or the
		// buffered codes are sorted.
		countResult = arrayFeeder.size( );
		valueHolder.add( countResult );
	}

	/*
	 * @see
	 * com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation
	 * #getValue()
	 */
	public Object getValue( ) throws LinkedDataModelException
	{
		return countResult;
	}

	/*
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation#onRow(int)
	 */
	public void onRow( int boundaryChanged ) throws LinkedDataModelException
	{
		// boundaryChanged is ignored; repeated codes across rows are collapsed by the feeder, so
		// adding them again does not change the result.
		getter.feedEcode( arrayFeeder );
	}

	private interface IEcodeGetter
	{

		void feedEcode( DistinctValueFeeder feeder ) throws LinkedDataModelException;
	}

	private class LeafEcodeGetter implements IEcodeGetter
	{

		private IColumn source;
		private IDirectAccessColumn target;
		private IDataSet dataSet;

		public LeafEcodeGetter(IColumn source, IDirectAccessColumn target) throws LinkedDataModelException
		{
			this.source = source;
			this.target = target;
			dataSet = source.getDataSet( );
		}

		public void feedEcode( DistinctValueFeeder feeder ) throws LinkedDataModelException
		{
			int end;
			// Walks the inclusive range of leaf offsets under the current source node and reads
			// the target code at each one.
			end = dataSet.getLeafNodeEndingOffset( source.getPosition( ),
					source.getCurrentOffset( ) );
			for ( int i = dataSet.getLeafNodeStartingOffset( source.getPosition( ),
					source.getCurrentOffset( ) ); i <= end; i++ )
			{
				target.moveTo( i );
				feeder.add( target.getCurrentECode( ) );
			}
		}
	}

	private class ChildNodeEcodeGetter implements IEcodeGetter
	{

		private IColumn source;
		private IDirectAccessColumn target;
		private IDataSet dataSet;
		private int targetPosition;
		private int sourcePosition;

		public ChildNodeEcodeGetter(IColumn source, IDirectAccessColumn target) throws LinkedDataModelException
		{
			this.source = source;
			this.target = target;
			dataSet = source.getDataSet( );
			targetPosition = this.target.getPosition( );
			sourcePosition = this.source.getPosition( );
		}

		public void feedEcode( DistinctValueFeeder feeder ) throws LinkedDataModelException
		{
			// The end offset is the last target-level child node under the current source node;
			// the loop also includes the start offset.
			int end = dataSet.getChildNodeEndingOffset( target.getPosition( ),
					source.getPosition( ),
					source.getCurrentOffset( ) );
			for ( int i = dataSet.getChildNodeStartingOffset( targetPosition,
					sourcePosition,
					source.getCurrentOffset( ) ); i <= end; i++ )
			{
				target.moveTo( i );
				feeder.add( target.getCurrentECode( ) );
			}
		}
	}
	
	private class ParentNodeEcodeGetter implements IEcodeGetter
	{

		private IColumn source;
		private IDirectAccessColumn target;
		private IDataSet dataSet;
		private int last;
		
		public ParentNodeEcodeGetter(IColumn source, IDirectAccessColumn target) throws LinkedDataModelException
		{
			this.source = source;
			this.target = target;
			dataSet = source.getDataSet( );
			last = Integer.MAX_VALUE;
		}

		public void feedEcode( DistinctValueFeeder feeder) throws LinkedDataModelException
		{
			// Each source row contributes one code, the code of its ancestor at the target level;
			// rows that share an ancestor add the same code, which the feeder counts once.
			int parentOffset = dataSet.getParentNodeOffset( source.getPosition( ),
					target.getPosition( ),
					source.getCurrentOffset( ) );
			
			target.moveTo( parentOffset );
			int ecode = target.getCurrentECode( );
			if ( ecode != last )
			{
				last = ecode;
			}
			feeder.add( ecode );
		}
	}

	private interface DistinctValueFeeder
	{

		void add( int ecode ) throws LinkedDataModelException;

		int size( ) throws LinkedDataModelException;

		void reset( ) throws LinkedDataModelException;
	}

	private class ActualDataBasedColumnDistinctValueFeeder implements
			DistinctValueFeeder
	{

		private ArrayFeeder feeder;

		public ActualDataBasedColumnDistinctValueFeeder( )
		{
			this.feeder = new ArrayFeeder( );
		}

		public void add( int ecode ) throws LinkedDataModelException
		{
			feeder.add( ecode );
		}

		public int size( ) throws LinkedDataModelException
		{
			// Sorting places equal codes next to each other, so the count is one plus the number
			// of positions where a code differs from the one before it; for example, codes 3,1,3,2
			// sort to 1,2,3,3 and give 3. An empty buffer gives 0.
			int result[] = feeder.get( );
			Arrays.sort( result );
			int countResult = 0;
			if ( result.length > 0 )
			{
				countResult = 1;
				for ( int i = 1; i < result.length; i++ )
				{
					if ( result[i] != result[i - 1] )
					{
						countResult++;
					}
				}
			}
			else
			{
				countResult = 0;
			}

			return countResult;
		}

		public void reset( ) throws LinkedDataModelException
		{
			feeder = new ArrayFeeder( );
		}
	}

	private class DictionaryBasedColumnDistinctValueFeeder implements
			DistinctValueFeeder
	{

		/**
		 * valueSet[i] is true once code i has been seen in the current group.
		 */
		private boolean valueSet[];
		private int columnValueSize;

		public DictionaryBasedColumnDistinctValueFeeder(int columnValueSize)
		{
			valueSet = new boolean[columnValueSize];
			this.columnValueSize = columnValueSize;
		}

		public void add( int ecode ) throws LinkedDataModelException
		{
			// Codes must lie in 0..columnValueSize-1; any other value throws
			// ArrayIndexOutOfBoundsException.
			valueSet[ecode] = true;
		}

		public int size( ) throws LinkedDataModelException
		{
			int count = 0;
			// Costs one pass over the whole array, however few codes were added.
			for ( int i = 0; i < valueSet.length; i++ )
			{
				if ( valueSet[i] )
					count++;
			}
			return count;
		}

		public void reset( ) throws LinkedDataModelException
		{
			// Allocates a fresh all-false array of the same size instead of clearing the old one.
			valueSet = new boolean[columnValueSize];
		}
	}
}
