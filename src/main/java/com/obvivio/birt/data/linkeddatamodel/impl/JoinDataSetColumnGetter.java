package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.MultiKeyFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class JoinDataSetColumnGetter.
 */
public class JoinDataSetColumnGetter implements IJoinDataSetColumnGetter {
	
	/** The data. */
	private Map<IColumnMeta, IColumnDataGetter> data;
	
	/** The base value. */
	private int[] baseValue;
	
	/** The source column in original data set2 join path way map. */
	private Map<IDataSet, IColumnMeta[]> sourceColumnInOriginalDataSet2JoinPathWayMap;
	
	/** The source column in original data set join path. */
	private Set<IColumnMeta[]> sourceColumnInOriginalDataSetJoinPath;
	
	/** The included data sets. */
	private Set<IDataSet> includedDataSets;
	
	/** The base. */
	private IDataSet base;

	/**
	 * Instantiates a new join data set column getter.
	 *
	 * @param base the base
	 * @param baseValue the base value
	 * @param sourceColumnInOriginalDataSetJoinPath the source column in original data set join path
	 * @throws LinkedDataModelException the linked data model exception
	 */
	public JoinDataSetColumnGetter( IDataSet base, int[] baseValue,
			Set<IColumnMeta[]> sourceColumnInOriginalDataSetJoinPath )
			throws LinkedDataModelException {
		this.base = base;
		this.baseValue = baseValue;
		sourceColumnInOriginalDataSet2JoinPathWayMap = new HashMap<IDataSet, IColumnMeta[]>( );
		includedDataSets = new HashSet<IDataSet>( );
		for ( IColumnMeta[] metas : sourceColumnInOriginalDataSetJoinPath ) {
			// The map is keyed by the data set of the last column in each path. Two paths that end
			// in the same data set overwrite each other.
			sourceColumnInOriginalDataSet2JoinPathWayMap.put( metas[metas.length - 1]
					.getDataSet( ), metas );
			for(IColumnMeta meta: metas)
			{
				// Columns with no data set are left out, so coverDataSet never matches them.
				if(meta.getDataSet( )!=null)
					includedDataSets.add( meta.getDataSet( )  );
			}
		}
		data = Collections.synchronizedMap( new HashMap<IColumnMeta, IColumnDataGetter>( ) );
		this.sourceColumnInOriginalDataSetJoinPath = sourceColumnInOriginalDataSetJoinPath;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.IJoinDataSetColumnGetter#get(com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta)
	 */
	public int[] get( IColumnMeta meta ) throws LinkedDataModelException {
		// The outer check skips the build block for columns already cached. The inner check stops two
		// threads from both building a getter for the same column.
		if ( !data.containsKey( meta ) ) {
			synchronized ( data ) {
				if ( !data.containsKey( meta ) ) {
					int[] finalBase = baseValue;
					// A column whose data set ends no join path gets null here and fails on the
					// next line.
					IColumnMeta[] metaChain = sourceColumnInOriginalDataSet2JoinPathWayMap.get( meta.getDataSet( ) );
					// When the chain starts at a persisted formula, its referred columns are
					// rebound by qualified name to positions in base. The formula's values on base
					// then replace baseValue as the starting values of the join.
					if( metaChain[0].getDecorateType( ) == IColumnMeta.ColumnDecorator.PERSIST_FORMULA )
					{
					    ColumnMeta cm = (ColumnMeta)metaChain[0];
					    List<IColumnMeta> referred = cm.getFormula( ).getReferredColumn( );
					    List<IColumnMeta> newReferred = new ArrayList<IColumnMeta>( );
					    for( IColumnMeta origin : referred )
					    {
					        int newPosition = base.getDictionary( ).getColumnPosition( origin.getQualifiedName( ) );
					        IColumnMeta newMeta = new ColumnMeta( base, origin.getName( ), origin.getDataType( ), newPosition );
					        newReferred.add( newMeta );
					    }
					    MultiKeyFormula mf = new MultiKeyFormula( cm.getName( ), newReferred );
					    ColumnMeta newCm = new ColumnMeta( base, mf.getName( ), mf.getDataType( ), mf, IColumnMeta.ColumnDecorator.PERSIST_FORMULA );
					    finalBase = base.getColumnData( newCm );
					}
					// The getter is built once per column and reused on later calls.
					data.put( meta, new JoinedColumnDataGetter( finalBase,
							new Column2ColumnJoinValueFetcher(
									metaChain,
									meta ) ) );
                }
			}
		}
		// getData runs on every call; only the getter is cached.
		return data.get( meta ).getData( );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.IJoinDataSetColumnGetter#project(int[])
	 */
	public IJoinDataSetColumnGetter project( int[] projectedOffset )
			throws LinkedDataModelException {
		// Wraps this instance together with the projected offsets.
		return new ProjectedJoinDataSetColumnGetter( projectedOffset, this );
	}

	/* (non-Javadoc)
	 * @see com.obvivio.birt.data.linkeddatamodel.impl.IJoinDataSetColumnGetter#coverDataSet(com.obvivio.birt.data.linkeddatamodel.api.IDataSet, int)
	 */
	public boolean coverDataSet( IDataSet dataSet, int position )
			throws LinkedDataModelException {
		// The position is ignored. Only whether the data set appears anywhere in a join path
		// matters.
		return includedDataSets.contains( dataSet );
	}
}
