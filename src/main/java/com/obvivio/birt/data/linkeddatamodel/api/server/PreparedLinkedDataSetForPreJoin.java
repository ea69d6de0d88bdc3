/*
 * Serves column metas from one data set that already holds the join of several data sets, exposed
 * under an internal alias. For each used data set other than the starting one, the constructor
 * finds its link path to the starting data set. It then records where the starting side's join key
 * sits in the joined data set. createColumnMeta returns the joined column when its qualified name
 * is present; otherwise it returns a meta that reaches the original data set through that join key
 * position. getDataSet returns the joined alias for every name, and getLinks returns a new empty
 * list.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.AliasDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.MultiKeyFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.impl.LinkPathFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreparedLinkedDataSetForPreJoin implements IPreparedLinkedDataSet {
	private IDataSet preJoinedDataSet;
	private Map<String, Integer> dataSet2ItsJoinKeyPosition;
	private Map<String, IDataSet> dataSetNameToDataSet;
	
	
	public PreparedLinkedDataSetForPreJoin(IDataSet preJoinedDataSet, IDataSet startingDataSet, Set<IDataSet> usedDataSet, List<ILink> usedLinks) throws LinkedDataModelException {
		this.preJoinedDataSet = new AliasDataSet(preJoinedDataSet, "Internal_Prejoined_Alias");
		dataSet2ItsJoinKeyPosition = new HashMap<String, Integer>();
		
		dataSetNameToDataSet = new HashMap<String, IDataSet>();
		for (IDataSet ds : usedDataSet) {
			// The starting data set gets no join key entry and no name mapping, so
			// createColumnMeta can resolve its columns only directly in the joined data set.
			if (ds.equals(startingDataSet))
				continue;
			
			Set<IDataSet> temp = new HashSet<IDataSet>();
			temp.add(ds);
			temp.add(startingDataSet);
			// The path is searched over just this data set and the starting one.
			List<ILink> tempLink = LinkPathFinder.getLinkPath(temp, usedLinks);
			IColumnMeta metaFromStarting;
			for (ILink link : tempLink) {
				// Reset for each link, so a link that does not touch the starting data set records
				// nothing; if several links touch it, the last one's key position is kept for this
				// data set.
				metaFromStarting = null;
				if (link.getLeft().getDataSet().equals(startingDataSet)) {
					metaFromStarting = link.getLeft();
				}
				if (link.getRight().getDataSet().equals(startingDataSet)) {
					metaFromStarting = link.getRight();
				}
				if (metaFromStarting != null) {
					String metaName = metaFromStarting.getQualifiedName();
					// For a persisted multi-key formula, the joined data set is searched by the
					// formula's base qualified name rather than the formula's own name.
					if(metaFromStarting.getDecorateType() == IColumnMeta.ColumnDecorator.PERSIST_FORMULA && (((ColumnMeta)metaFromStarting).getFormula() instanceof MultiKeyFormula)) {
						metaName = ((MultiKeyFormula)((ColumnMeta)metaFromStarting).getFormula()).getBase().getQualifiedName();
					}
					int positionInJoinedDataSet = this.preJoinedDataSet.getDictionary().getColumnPosition(metaName);
					dataSet2ItsJoinKeyPosition.put(ds.getName(), positionInJoinedDataSet);
				}
			}
			dataSetNameToDataSet.put(ds.getName(), ds);
		}
		
	}

	@Override
	public IColumnMeta createColumnMeta(IAliasColumnDefinition column) throws LinkedDataModelException {
		// Same as the two-argument form with the NONE decorator.
		return createColumnMeta(column, IColumnMeta.ColumnDecorator.NONE);
	}

	@Override
	public IColumnMeta createColumnMeta(IAliasColumnDefinition column, IColumnMeta.ColumnDecorator decorator)
			throws LinkedDataModelException {
		// -1 means the qualified name is not a column of the joined data set.
		int position = preJoinedDataSet.getDictionary().getColumnPosition(column.getQualifiedName());
		if (position != -1) {
			return new ColumnMeta(preJoinedDataSet, column.getQualifiedName(), column.getOriginal().getDataType(), position, decorator);
		}
		// Fallback: the outer meta points at the data set's join key position in the joined data
		// set and wraps an inner meta for the column in its original data set, located there by
		// its plain name.
		position = dataSet2ItsJoinKeyPosition.get(column.getDataSet().getName());
		IDataSet realDataSet = dataSetNameToDataSet.get(column.getDataSet().getName());
		int positionInRealDataSet = realDataSet.getDictionary().getColumnPosition(column.getName());
		return new ColumnMeta(column.getQualifiedName(), position, preJoinedDataSet,
				new ColumnMeta(realDataSet, column.getQualifiedName(), realDataSet.getDictionary().getColumnType(positionInRealDataSet), positionInRealDataSet, decorator));
	}

	@Override
	public IDataSet getDataSet(String name) throws LinkedDataModelException {
		// The name is ignored.
		return preJoinedDataSet;
	}

	@Override
	public List<ILink> getLinks() throws LinkedDataModelException {
		return new ArrayList<ILink>();
	}
	
}
