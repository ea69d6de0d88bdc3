/*
 * Builds a new data set from a base data set and the links that join it to other data sets, with a
 * column for each node column of the base and of every linked target. The links are ordered
 * outward from the base, and the chain of column pairs leading to each target is worked out. A
 * join iterator is walked once, and on each row the code of every target node column is fed to
 * that column's loader. All loaders are then sorted by entry count and dictionary name, and that
 * order fixes each column's index, name mapping and join paths in the returned DataSet.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.FlatDataSetProjecionUtil;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IEcodeValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.IFlatDataSetIterator;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.Link;
import com.obvivio.birt.data.linkeddatamodel.api.server.NodeColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.CompareUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class N21Joiner {
    /**
     * Result of N21JoinUtil.getLinkRelation: N2One when the left side is the many side, One2N when
     * the right side is, and N2M otherwise.
     */
    public enum LinkRelation {
        N2One, One2N, N2M
    };

    private static Logger logger = Logger.getLogger(N21Joiner.class.getName());

    public static IDataSet join(IDataSet base, List<ILink> unOrderredLinks) throws LinkedDataModelException {
        long start = System.currentTimeMillis();
        // Order links so that each one connects to data sets already reached, starting from the base data set.
        List<ILink> links = organizeLink(base, unOrderredLinks);
        // Every data set other than the base that appears on either side of a link, counted once
        // even if it is linked more than once.
        Set<IDataSet> targets = new HashSet<IDataSet>();
        for (ILink link : links) {
            if (!link.getLeft().getDataSet().equals(base))
                targets.add(link.getLeft().getDataSet());
            if (!link.getRight().getDataSet().equals(base))
                targets.add(link.getRight().getDataSet());
        }
        // Each path is a flat array of column pairs built by getLinkPath, and metas[0] is always a
        // column of the base.
        Map<IDataSet, IColumnMeta[]> dataSet2JoinPath = new HashMap<IDataSet, IColumnMeta[]>();
        for (IDataSet target : targets) {
            dataSet2JoinPath.put(target, getLinkPath(base, target, links));
        }
        // The set keeps all columns in base data set which is used as link keys
        Set<IColumnMeta> baseJoinKeys = new HashSet<IColumnMeta>();
        for (ILink link : links) {
            if (link.getLeft().getDataSet().equals(base))
                baseJoinKeys.add(link.getLeft());
            if (link.getRight().getDataSet().equals(base))
                baseJoinKeys.add(link.getRight());
        }
        // Map from the position of a join key in base to the join paths starting with that key.
        Map<Integer, Set<IColumnMeta[]>> baseKey2JoinPath = new HashMap<Integer, Set<IColumnMeta[]>>();
        // Keyed by the position of each join key. A position with no key has no entry, so later
        // get calls give null for it.
        for (IColumnMeta key : baseJoinKeys) {
            if (!baseKey2JoinPath.containsKey(key.getPosition()))
                baseKey2JoinPath.put(key.getPosition(), new HashSet<IColumnMeta[]>());
            for (IColumnMeta[] metas : dataSet2JoinPath.values()) {
                IColumnMeta temp = metas[0];
                if (temp.equals(key)) {
                    baseKey2JoinPath.get(key.getPosition()).add(metas);
                }
            }
        }
        Map<IRLEColumnLoader, String> loader2Name = new HashMap<IRLEColumnLoader, String>();
        List<IRLEColumnLoader> loaders = new ArrayList<IRLEColumnLoader>();
        Map<IRLEColumnLoader, Set<IColumnMeta[]>> loader2MetaMap = new HashMap<IRLEColumnLoader, Set<IColumnMeta[]>>();
        // First add nodes columns
        for (int i = 0; i < base.leafColumnStartingPosition(); i++) {
            IRLEColumnLoader loader = new NodeColumnLoader(base, i);
            loaders.add(loader);
            loader2MetaMap.put(loader, baseKey2JoinPath.get(i));
            loader2Name.put(loader,
                    new ColumnMeta(base, base.getDictionary().getColumnName(i), 0, i).getQualifiedName());
        }
        // Pick one column from base data set, which will generate an IFlatDataSetIterator with all available
        // leaf records. From this iterator, the node values of all other data sets are extracted.
        Set<IColumnMeta> usedColumns = new HashSet<IColumnMeta>();
        // Uses the first leaf column, or the last node column when there are no leaf columns.
        // Example: a leaf start of 3 with 5 columns gives 3, and with 3 columns gives 2.
        int position = base.getDictionary().getColumnCount() > base.leafColumnStartingPosition()
                ? base.leafColumnStartingPosition() : base.leafColumnStartingPosition() - 1;
        usedColumns.add(new ColumnMeta(base, base.getDictionary().getColumnName(position),
                base.getDictionary().getColumnType(position), position));
        // Column 0 of each target is requested so the iterator has a column for every target,
        // which findColumnFromDataSet later looks up by data set.
        for (IDataSet dataSet : targets) {
            usedColumns.add(
                    new ColumnMeta(dataSet, dataSet.getDictionary().getColumnName(0),
                            dataSet.getDictionary().getColumnType(0), 0));
        }
        MergeJoinOffsetHolder mergeJoinOffsetHolder = new MergeJoinOffsetHolder();
        IColumnMeta[] nodeColumnFromTarget = populateNodeColumnFromTarget(targets);
        IFlatDataSetIterator it = JoinNodePopulator.populateJoinNode(null, links, new HashSet<ISelectorFilterDefinition>(),
                new HashSet<IColumnMeta>(), usedColumns, false, false, mergeJoinOffsetHolder);
        IColumnMeta[] mustIncludedColumn = { new ColumnMeta(base, base.getDictionary().getColumnName(position),
                base.getDictionary().getColumnType(position), position) };
        it = FlatDataSetProjecionUtil.project2LowerColumns(it, mustIncludedColumn);
        JoinTargetNodeColumnLoader[] targetColumnLoaders = new JoinTargetNodeColumnLoader[nodeColumnFromTarget.length];
        IEcodeValueGetter[] ecodeGetters = new IEcodeValueGetter[nodeColumnFromTarget.length];
        // The loader and getter arrays share index i with nodeColumnFromTarget. Each getter reads
        // from the iterator column of the same data set.
        for (int i = 0; i < nodeColumnFromTarget.length; i++) {
            targetColumnLoaders[i] =
                    new JoinTargetNodeColumnLoader(((DataSetDictionary) nodeColumnFromTarget[i].getDataSet()
                            .getDictionary()).getColumnDictionary(nodeColumnFromTarget[i].getPosition()));
            loader2Name.put(targetColumnLoaders[i], nodeColumnFromTarget[i].getQualifiedName());
            ecodeGetters[i] = new EcodeGetter(findColumnFromDataSet(it, nodeColumnFromTarget[i].getDataSet())
                    , nodeColumnFromTarget[i].getPosition());
        }
        // Each row gives every target loader exactly one code, so all of them are fed the same
        // number of times.
        while (it.next()) {
            for (int i = 0; i < targetColumnLoaders.length; i++)
                targetColumnLoaders[i].feed(ecodeGetters[i].getEcode());
        }
        for (int i = 0; i < targetColumnLoaders.length; i++) {
            targetColumnLoaders[i].finishFeed();
            loaders.add(targetColumnLoaders[i]);
        }
        // Sort all loaders by entry count, then by dictionary name.
        Collections.sort(loaders, new Comparator<IRLEColumnLoader>() {

            @Override
            public int compare(IRLEColumnLoader arg0, IRLEColumnLoader arg1) {
                // compare cannot throw checked exceptions, so a loader's exception is rethrown
                // wrapped. Example: entry counts 5 and 12 give -7, so the 5-entry loader comes
                // first; equal counts are ordered by dictionary name.
                try {
                    int result = arg0.getEntryCount() - arg1.getEntryCount();
                    if (result != 0)
                        return result;
                    return CompareUtil.compareObject(arg0.getDictionary().getName(), arg1.getDictionary().getName());
                } catch (LinkedDataModelException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Index k holds the join paths of column k in the new data set, the same index stored in
        // name2String. Target loaders have no loader2MetaMap entry, so their slots are null.
        List<Set<IColumnMeta[]>> path4EachJoinKeyColumnInNewDataSet = new ArrayList<Set<IColumnMeta[]>>();
        for (IRLEColumnLoader loader : loaders) {
            path4EachJoinKeyColumnInNewDataSet.add(loader2MetaMap.get(loader));
        }
        // Base leaf columns follow the sorted loaders, in base order.
        for (int i = base.leafColumnStartingPosition(); i < base.getDictionary().getColumnCount(); i++) {
            path4EachJoinKeyColumnInNewDataSet.add(baseKey2JoinPath.get(i));
        }
        Map<String, Integer> name2String = new HashMap<String, Integer>();
        for (int i = 0; i < loaders.size(); i++) {
            name2String.put(loader2Name.get(loaders.get(i)), i);
        }
        DataSet ds = new DataSet(null, loaders.toArray(new IRLEColumnLoader[0]), name2String, base,
                path4EachJoinKeyColumnInNewDataSet.toArray(new HashSet[0]), mergeJoinOffsetHolder);
        long end = System.currentTimeMillis();
        logger.info("Join data set uses: " + (end - start));
        return ds;
    }

    /**
     * Returns the links reordered so that each one touches a data set reached by the links before
     * it, growing outward from the base. Example: links B-C and A-B with base A give A-B, then
     * B-C.
     */
    private static List<ILink> organizeLink(IDataSet base, List<ILink> unOrderredLinks)
            throws LinkedDataModelException {
        List<ILink> links = new ArrayList<ILink>(unOrderredLinks);
        List<ILink> prioritizedLinks = new ArrayList<ILink>();
        Set<IDataSet> dataSets = new HashSet<IDataSet>();
        for (ILink link : unOrderredLinks) {
            IDataSet left = link.getLeft().getDataSet();
            if (left.equals(base)) {
                dataSets.add(link.getLeft().getDataSet());
                break;
            }
            IDataSet right = link.getRight().getDataSet();
            if (right.equals(base)) {
                dataSets.add(link.getRight().getDataSet());
                break;
            }
        }
        while (!links.isEmpty()) {
            int i = 0;
            // Picks the first remaining link with a side already reached, then marks both of its
            // sides as reached.
            for (i = 0; i < links.size(); i++) {
                ILink temp = links.get(i);
                if (dataSets.contains(temp.getLeft().getDataSet()) || dataSets.contains(temp.getRight().getDataSet())) {
                    dataSets.add(temp.getLeft().getDataSet());
                    dataSets.add(temp.getRight().getDataSet());
                    break;
                }
            }
            prioritizedLinks.add(links.remove(i));
        }
        // Make sure first one is headed by base data set
        ILink first = prioritizedLinks.get(0);
        if (!first.getLeft().getDataSet().equals(base))
            prioritizedLinks.set(0, new Link(first.getRight(), first.getLeft()));
        return prioritizedLinks;
    }

    /**
     * Maps the current row of a join-iterator column to the code of a node column in the same data
     * set. The target codes are loaded once. getEcode takes the parent node offset of the source
     * column's current offset at the target column and uses it to index those codes.
     */
    private static class EcodeGetter implements IEcodeValueGetter
    {
    	private int targetColumn;
    	
    	private int sourceColumn;
    	
    	private IColumn column;
    	
    	private IDataSet dataSet;
    	
    	private int[] targetEcodes;
    	
    	public EcodeGetter( IColumn sourceColumn, int targetColumn ) throws LinkedDataModelException
    	{
    		this.dataSet = sourceColumn.getDataSet( );
    		this.targetColumn = targetColumn;
    		this.column = sourceColumn;
    		this.sourceColumn = sourceColumn.getPosition( );
    		this.targetEcodes = this.dataSet.getColumnData( this.targetColumn );
    	}
    	
    	public int getEcode( ) throws LinkedDataModelException
    	{
    		return this.targetEcodes[this.dataSet.getParentNodeOffset( this.sourceColumn, this.targetColumn, this.column.getCurrentOffset( ) )];
    	}
    }
    
    /**
     * Returns the first iterator column belonging to the data set, or null if there is none.
     */
    private static IColumn findColumnFromDataSet( IFlatDataSetIterator it,
            IDataSet dataSet ) throws LinkedDataModelException {
        IColumn[] columns = it.getColumns();
        for (IColumn column : columns) {
            if (dataSet.equals(column.getDataSet())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Lists every node column of every target, grouped by target in the set's iteration order,
     * which join uses to index its loader and getter arrays.
     */
    private static IColumnMeta[] populateNodeColumnFromTarget(Set<IDataSet> targets)
            throws LinkedDataModelException {
        List<IColumnMeta> nodeColumns = new ArrayList<IColumnMeta>();
        for (IDataSet dataSet : targets) {
            IDataSetDataDictionary dict = dataSet.getDictionary();
            for (int i = 0; i < dataSet.leafColumnStartingPosition(); i++) {
                nodeColumns.add(new ColumnMeta(dataSet, dict.getColumnName(i), dict.getColumnType(i), i));
            }
        }
        return nodeColumns.toArray(new IColumnMeta[0]);
    }

    /**
     * Walks the links that LinkPathFinder finds between base and target, starting from the base.
     * Each link is oriented with its current-side column first, and the walk moves to its other
     * side; IncorrectStatus is thrown if no link touches the current data set. Example: links
     * B.j=C.j and A.k=B.k from A to C give [A.k, B.k, B.j, C.j].
     */
    private static IColumnMeta[] getLinkPath(IDataSet base, IDataSet target, List<ILink> links)
            throws LinkedDataModelException {
        Set<IDataSet> dataSets = new HashSet<IDataSet>();
        dataSets.add(base);
        dataSets.add(target);
        List<ILink> path = LinkPathFinder.getLinkPath(dataSets, links);
        List<IColumnMeta> result = new ArrayList<IColumnMeta>();
        while (!path.isEmpty()) {
            ILink link = findLinkContains(base, path);
            path.remove(link);
            IColumnMeta baseColumn = link.getLeft();
            IColumnMeta targetColumn = link.getRight();
            if (!baseColumn.getDataSet().equals(base)) {
                baseColumn = link.getRight();
                targetColumn = link.getLeft();
            }
            result.add(baseColumn);
            result.add(targetColumn);
            if (path.isEmpty())
                break;
            base = targetColumn.getDataSet();
        }
        return result.toArray(new IColumnMeta[0]);
    }

    private static ILink findLinkContains(IDataSet dataSet, List<ILink> remainLink) throws LinkedDataModelException {
        for (ILink link : remainLink) {
            if (link.getLeft().getDataSet().equals(dataSet) || link.getRight().getDataSet().equals(dataSet))
                return link;
        }
        throw new LinkedDataModelException(LinkedDataModelException.ErrorCode.IncorrectStatus);
    }
}
