/*
 * Caches column-oriented data sets built from a linked data model and prepares them for querying.
 * prepare gathers the requested alias columns plus the join columns of the link path that connects
 * their data sets, groups them by original data set name, and obtains each data set through
 * createDataSet; it also records each link's join relation in a shared map. When every requested
 * data set persists and a starting data set with leaf columns can be chosen, the data sets are
 * joined by getPreJoinedDataSet, which reuses or widens a softly held joined result keyed by the
 * real starting data set's name; otherwise the separate data sets are returned. Persistent data
 * sets live in DataSetAndColumn holders behind soft references and are registered with LRUUtil,
 * and release and getSize walk those same holders.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.AliasDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IBaseColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSetDataDictionary;
import com.obvivio.birt.data.linkeddatamodel.api.IRLEColumnLoader;
import com.obvivio.birt.data.linkeddatamodel.api.MultiKeyFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.Link;
import com.obvivio.birt.data.linkeddatamodel.impl.DataSet;
import com.obvivio.birt.data.linkeddatamodel.impl.LinkPathFinder;
import com.obvivio.birt.data.linkeddatamodel.impl.N21JoinUtil;
import com.obvivio.birt.data.linkeddatamodel.impl.N21Joiner;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Linked Data Model Cache provides a shared cache for data sets.
 * 
 * This class saves generated DataSet for future use.
 */
public class LinkedDataModelCache
implements ILinkedDataModelCache
{
    private static Logger logger = Logger.getLogger( LinkedDataModelCache.class.getName()); 
    
    /**
     * Keyed by original data set name, never by alias name, so every alias of one original shares
     * a single holder. It is filled from the model's data set list under a lock on this map.
     */
    private Map<String, DataSetAndColumn> name2DataSet = new HashMap<String, DataSetAndColumn>();
    /**
     * Each relation is computed once per link definition and then shared. findLinkDefinition
     * searches only this map's keys, so a link's definition must be stored here before any ILink
     * built from it is looked up.
     */
    private Map<ILinkDefinition, N21Joiner.LinkRelation> cachedLinkRelation = Collections.synchronizedMap( new HashMap<ILinkDefinition, N21Joiner.LinkRelation>() );
    
    // This cache is used to save joined datasets, keyed by the starting dataset name.
    private Map<String, SoftReference<CachedJoinedDataSet>> cachedJoinedDataSet = 
        new HashMap<String, SoftReference<CachedJoinedDataSet>>();
    
    private boolean oneTimeCache;
    
    /**
     * Same as passing false to the other constructor.
     */
    public LinkedDataModelCache( )
    {
        this(false);
    }
    
    public LinkedDataModelCache( boolean oneTime )
    {
        this.oneTimeCache = oneTime;
    }

    /**
     * Returns a PreparedLinkedDataSetForPreJoin when the used data sets can be joined ahead of
     * time, otherwise a PreparedLinkedDataSet that holds each original data set separately
     * together with the used link definitions.
     */
    public IPreparedLinkedDataSet prepare( ILinkedDataModelDefinition model, Set<IAliasColumnDefinition> usedColumns, IColumnLoaderCreator columnLoaderCreator ) throws LinkedDataModelException
    {
        // Check, lock, check again: the unlocked test skips the lock once the map is filled, and
        // the second test inside the lock stops two threads from both filling it.
        if ( name2DataSet.isEmpty( ) )
        {
            // Init the cache/
            synchronized ( name2DataSet )
            // Must be synchronized since many thread                                    
            // can simultaneously check the DataSet position.
            {
                if ( name2DataSet.isEmpty( ) )
                {
                    for( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
                    {
                        if ( !name2DataSet.containsKey( dataSet.getOriginal( ).getName( ) ) )
                            name2DataSet.put( dataSet.getOriginal( ).getName( ), new DataSetAndColumn( this ) );
                    }
                }
            }
        }
        
        // Copied so that the join columns added below do not change the caller's set; usedColumns
        // itself is read again later to decide which data sets the caller really asked for.
        Set<IAliasColumnDefinition> aliasColumns = new HashSet<IAliasColumnDefinition>( usedColumns );
        
        Set<IAliasDataSetDefinition> usedAliasDataSet = new HashSet<IAliasDataSetDefinition>();
        for ( IAliasColumnDefinition column : aliasColumns)
            usedAliasDataSet.add( column.getDataSet( ) );
        // The link path connects every data set the requested columns touch; both end columns of
        // each link are added so join keys are loaded even when nobody requested them.
        List<ILinkDefinition> usedLinkDefns = LinkPathFinder.getLinkPath( new ArrayList(model.getLinks( )),
                usedAliasDataSet );
        for (ILinkDefinition link : usedLinkDefns)
        {
            aliasColumns.add( link.getLeft( ));
            aliasColumns.add( link.getRight( )); 
        }
        
        // Build the mapping between DataSet and Column from 
        // aliasColumns.
        Set<String> persistDataSet = new HashSet<String>( );
        // Keyed by original name, so two aliases of one data set load a single union of their
        // columns.
        Map<String, Set<String>> dataSet2Column =
            new HashMap<String, Set<String>>( );
        Map<String, Map<String,IColumnDefinition>> columnName2Defn = new HashMap<String, Map<String,IColumnDefinition>>(); 
        
        for ( IAliasColumnDefinition aliasColumn : aliasColumns )
        { 
            if ( !dataSet2Column.containsKey( aliasColumn.getDataSet( ).getOriginal( ).getName( )) )
                dataSet2Column.put( aliasColumn.getDataSet( ).getOriginal( ).getName( ),
                        new HashSet<String>( ) );
            // Persistence is a property of the original definition, so one persistent column is
            // enough to mark the whole original as persistent.
            if ( aliasColumn.getDataSet( ).getOriginal( ).persist( ) )
                persistDataSet.add( aliasColumn.getDataSet( ).getOriginal( ).getName( ) );
            
            List<IColumnDefinition> originalList = new ArrayList<IColumnDefinition>( );
            IColumnDefinition cd = aliasColumn.getOriginal( );
            // A composite column is never loaded under its own name; its parts are loaded instead.
            // For a composite key built from A and B, A and B go into the column set and into
            // columnName2Defn.
            if ( cd.getCompositeColumns( ).isEmpty( ) )
                originalList.add( cd );
            else
                originalList.addAll( cd.getCompositeColumns( ) );
            
            for ( IColumnDefinition original : originalList )
            {
                dataSet2Column.get( aliasColumn.getDataSet( ).getOriginal( ).getName( ))
                    .add( original.getName( ));
            
                if ( !columnName2Defn.containsKey( aliasColumn.getDataSet( ).getOriginal( ).getName( )))
                    columnName2Defn.put( aliasColumn.getDataSet().getOriginal( ).getName( ), new HashMap<String, IColumnDefinition>() );
                columnName2Defn.get( aliasColumn.getDataSet( ).getOriginal( ).getName( )).put( original.getName( ), original );
            }
        }
        
        // Create the datasets.
        Map<String, IDataSet> originalDataSet = new HashMap<String, IDataSet>( );
        // One createDataSet call per original data set, passing only the columns gathered for it
        // and the definitions needed to build loaders for any that are missing.
        for ( Map.Entry<String, Set<String>> entry : dataSet2Column.entrySet( ) )
        {
            originalDataSet.put( entry.getKey(), 
                    createDataSet(entry.getKey( ), model, persistDataSet.contains( entry.getKey( ) ), entry.getValue( ), columnLoaderCreator, columnName2Defn.get( entry.getKey( ) )));
        }
        
        // Calculate and cache the relation of each used link.
        for ( ILinkDefinition linkDefn : usedLinkDefns )
        {
            // Check, lock, check again on the relation map. The relation is worked out from a Link
            // whose column metas wrap the freshly created data sets under their alias names.
            if ( !cachedLinkRelation.containsKey( linkDefn ) )
            {
                // Locks on the relation map, so every link shares one lock.
                synchronized ( cachedLinkRelation )
                {
                    // Must be synchronized since many thread 
                    // can simultaneously access the LinkRelation.
                    if ( !cachedLinkRelation.containsKey( linkDefn ) )
                    {
                        ILink link = new Link( getMeta( originalDataSet, linkDefn.getLeft( ) ),
                                getMeta( originalDataSet, linkDefn.getRight( ) ) );
                        cachedLinkRelation.put( linkDefn, N21JoinUtil.getLinkRelation( link ) );
                    }
                }
            }
        }
        
        // Check if there are persist dataset can be joined together.

        // Get all used DataSet
        IDataSet preJoinedDataSet = null;
        // Built from the caller's columns only, so a data set that appears only as a link endpoint
        // is not counted as used here.
        Set<IAliasDataSetDefinition> usedDataSetDefn = new HashSet<IAliasDataSetDefinition>( );
        for ( IAliasColumnDefinition column : usedColumns )
            usedDataSetDefn.add( column.getDataSet(  ) );
        Set<IDataSet> usedDataSet = new HashSet<IDataSet>( );
        
        // Create the used Links.
        Map<ILinkDefinition, ILink> links = new HashMap<ILinkDefinition, ILink>( );
        for ( ILinkDefinition linkDefn : usedLinkDefns )
        {
            // New Link objects are built here for every used definition; they are separate
            // instances from the ones used to compute the cached relations.
            links.put( linkDefn, new Link( getMeta( originalDataSet, linkDefn.getLeft( ) ),
                    getMeta( originalDataSet, linkDefn.getRight( ) ) ) );
        }
        
        // With no links, whether because one data set is used or none, the pre-join path is
        // skipped and the basic result is returned.
        if ( !links.isEmpty( ) )
        {
            // Find the dataset instance used by the links for each used alias.
            for ( IAliasDataSetDefinition alias : usedDataSetDefn )
            {
                IDataSet dataSet = null;
                for ( ILink link : links.values( ) )
                {
                    // getMeta names each AliasDataSet after its alias, so the alias name is
                    // matched against the data set on either side of a link, and the first link
                    // that matches supplies the instance.
                    if ( link.getLeft( ).getDataSet( ).getName( ).equals( alias.getName( ) ) )
                    {
                        dataSet = link.getLeft( ).getDataSet( );
                        break;
                    }
                    if ( link.getRight( ).getDataSet( ).getName( ).equals( alias.getName( ) ) )
                    {
                        dataSet = link.getRight( ).getDataSet( );
                        break;
                    }
                }
                // A used alias that no link refers to ends preparation with IncorrectStatus.
                if ( dataSet == null ) // Something is very wrong.
                    throw new LinkedDataModelException(
                            LinkedDataModelException.ErrorCode.IncorrectStatus );
                usedDataSet.add( dataSet );
            }
            
            // This overload takes the data sets and the candidate links and returns the links
            // needed to connect those data sets.
            List<ILink> usedLinks = LinkPathFinder.getLinkPath( usedDataSet, new ArrayList(links.values( ) ) );
            
            // Null means no starting point could be chosen, either because a many-to-many link is
            // present or because no candidate has a positive leaf size.
            IDataSet startingDataSet = findStartingDataSet( usedLinks );
            List<ILinkDefinition> usedLinkDefinition = new ArrayList<ILinkDefinition>( );
            for ( ILink link : usedLinks )
                usedLinkDefinition.add( findLinkDefinition( link ) );
            
            // if all the datasets are persist, we can return a PreJoinedDataSet
            if ( allDataSetPersist( usedDataSetDefn ) && startingDataSet != null && startingDataSet.leafColumnStartingPosition( ) < startingDataSet.getDictionary( ).getColumnCount( ) )
            {
                preJoinedDataSet = getPreJoinedDataSet( startingDataSet, usedLinkDefinition, links );
                return new PreparedLinkedDataSetForPreJoin( preJoinedDataSet, startingDataSet, usedDataSet, usedLinks );
            }
        }
        // If not, return a basic PreparedLinkedDataSet
        return new PreparedLinkedDataSet( originalDataSet, usedLinkDefns, model );
    }
    
    /**
     * Returns true for an empty collection, since there is no data set to fail the test.
     */
    private boolean allDataSetPersist( Collection<IAliasDataSetDefinition> ds ) throws LinkedDataModelException
    {
        for ( IAliasDataSetDefinition defn : ds )
        {
            if ( !defn.getOriginal( ).persist( ) )
                return false;
        }
        return true;
    }
    
    /**
     * Joins the used links from startingDataSet and caches the result under the real data set's
     * name. A cached join is returned as it is when it covers the request; otherwise the new join
     * covers both the cached links and the requested ones.
     */
    private IDataSet getPreJoinedDataSet( IDataSet startingDataSet, List<ILinkDefinition> linkDefns, Map<ILinkDefinition, ILink>defn2LinkMap ) throws LinkedDataModelException 
    {
        // The dataset we used could be an aliasDataset, check the real dataset here.
        IDataSet realDataSet = startingDataSet;
        // Alias chains are unwrapped so the cache key is the real data set's name, which lets
        // every alias of one original share a single cache entry.
        while ( realDataSet instanceof AliasDataSet )
        {
            realDataSet = ((AliasDataSet)realDataSet).getSource( );
        }
        Set<ILinkDefinition> linkDefnToBeUsed = new HashSet<ILinkDefinition>(linkDefns); // This should be the Link in linkDefns plus cached joined dataSet's Links.
        List<ILink> links = new ArrayList<ILink>( );
        for ( ILinkDefinition link : linkDefnToBeUsed )
        {
            links.add( defn2LinkMap.get( link ) );
        }
        // Collects both ends of every link; match compares this set against the data sets held by
        // the cached entry.
        Set<IDataSet> usedDataSet = new HashSet<IDataSet>( );
        for ( ILink link : links )
        {
            usedDataSet.add( link.getLeft( ).getDataSet( ) );
            usedDataSet.add( link.getRight( ).getDataSet( ) );
        }
        
        // 1. Look up the joined dataset cached for the same starting dataset;
        // 2. Check if the new used links are included in the previous links.
        SoftReference<CachedJoinedDataSet> cjds;
        // The cache map is a plain HashMap, so every read and write of it is made while holding
        // its own lock.
        synchronized ( cachedJoinedDataSet )
        {
            cjds = cachedJoinedDataSet.get( realDataSet.getName( ) );
        }
        // A soft reference cleared by the garbage collector is treated the same as no entry.
        CachedJoinedDataSet cjd = cjds != null ? cjds.get( ) : null;
        if ( cjd != null )
        {
            // A cache hit needs both conditions: the cached links include every requested
            // definition, and the cached data sets include every data set used now.
            if ( cjd.getLinks( ).containsAll( linkDefns ) && cjd.match( usedDataSet ))
            {
                return cjd.getDataSet( );
            }
            
            // The datasets that should be included in result are the union of both datasets;
            linkDefnToBeUsed.addAll( cjd.getLinks( ) );
            usedDataSet.addAll( cjd.getUsedDataSet( ) );
            links.clear( );
            // Links are rebuilt against the currently cached originals, taken from name2DataSet
            // through each alias's source name; getMeta wraps them again under alias names. Only
            // entries that are AliasDataSet instances add to this map.
            Map<String, IDataSet> dataSetMap = new HashMap<String, IDataSet>( );
            for ( IDataSet used : usedDataSet )
            {
                if ( used instanceof AliasDataSet )
                {
                    IDataSet source = ((AliasDataSet)used).getSource( );
                    DataSetAndColumn dsandcolumn = name2DataSet.get( source.getName( ) );
                    dataSetMap.put( source.getName( ), dsandcolumn.getDataSet( ) );
                }
            }
            
            for ( ILinkDefinition link: linkDefnToBeUsed )
            {
                links.add( new Link( getMeta( dataSetMap, link.getLeft( )), getMeta( dataSetMap, link.getRight( ) ) ) );
            }
        }
            
        // The join starts from startingDataSet itself, which may still be an alias; only the cache
        // key uses the unwrapped name.
        IDataSet dataSet = N21Joiner.join( startingDataSet, links );
        // Do caching here.
        synchronized ( cachedJoinedDataSet )
        {
            // Any earlier entry for the same real data set is overwritten, so there is at most one
            // joined data set per starting data set.
            cachedJoinedDataSet.put( realDataSet.getName( ), 
                    new SoftReference<CachedJoinedDataSet>(new CachedJoinedDataSet( dataSet, linkDefnToBeUsed, usedDataSet )) );
        }
        return dataSet;
    }

    /**
     * Find the starting dataSet from a list of links.
     */
    private IDataSet findStartingDataSet( List<ILink> usedLinks )
        throws LinkedDataModelException
    {
        // No links means there is nothing to start a join from.
        if ( usedLinks.isEmpty( ) )
            return null;
        
        Set<IColumnMeta> candidate = new HashSet<IColumnMeta>( );
        for ( ILink link : usedLinks )
        {
            ILinkDefinition linkDefn = findLinkDefinition( link );
            N21Joiner.LinkRelation relation = cachedLinkRelation.get( linkDefn );
            
            // A single many-to-many link rules out a starting data set for the whole join.
            if ( N21Joiner.LinkRelation.N2M == relation)
                return null;
            // For an N2One link the left column's data set becomes a candidate; for any other
            // relation, including a missing one, the right column's data set does.
            if ( N21Joiner.LinkRelation.N2One == relation )
            {
                candidate.add( link.getLeft( ) );
            }
            else
            {
                candidate.add( link.getRight( ) );
            }
        }
        int maxSize = 0;
        IDataSet candidateDataSet = null;
        // The candidate with the largest leaf size wins. With leaf sizes 10 and 25, the data set
        // of size 25 is chosen. On a tie the first one met in the HashSet stays, and a data set
        // whose leaf size is 0 is never chosen.
        for ( IColumnMeta meta : candidate )
        {
            if ( meta.getDataSet( ).getLeafSize( ) > maxSize )
            {
                candidateDataSet = meta.getDataSet( );
                maxSize = meta.getDataSet( ).getLeafSize( );
            }
        }
        return candidateDataSet;
    }

    private ILinkDefinition findLinkDefinition( ILink link )
        throws LinkedDataModelException
    {
        // Iterates over a copied list of the relation map's keys and accepts a match in either
        // orientation, so a link whose left and right are swapped still finds its definition.
        for ( ILinkDefinition ld : new ArrayList<ILinkDefinition>( cachedLinkRelation.keySet( ) ))
        {
            IAliasColumnDefinition leftDefn = ld.getLeft( );
            IAliasColumnDefinition rightDefn = ld.getRight( );
            IColumnMeta leftMeta = link.getLeft( );
            IColumnMeta rightMeta = link.getRight( );
            
            if ( ( isSameColumn( leftDefn, leftMeta ) && isSameColumn( rightDefn, rightMeta ) )
                  || ( isSameColumn( leftDefn, rightMeta ) && isSameColumn( rightDefn, leftMeta )) ) 
                return ld;

        }
        // Reached when neither orientation of any cached definition matches the link's columns.
        throw new LinkedDataModelException( LinkedDataModelException.ErrorCode.IncorrectStatus ); 
    }

    private boolean isSameColumn( IAliasColumnDefinition column, IColumnMeta meta )
        throws LinkedDataModelException
    {
        // Both names compared here are alias-level names: the alias data set name and the alias
        // column name against the meta's data set and column names.
        return column.getDataSet( ).getName( ).equals( meta.getDataSet( ).getName( ) ) &&
                column.getName( ).equals( meta.getName( ) );
    }

    /**
     * Builds the meta for one side of a link. The original data set is looked up by its original
     * name and wrapped in an AliasDataSet named after the alias, so two aliases of one original
     * give metas with different data set names.
     */
    private IColumnMeta getMeta( Map<String, IDataSet> originalDataSet, IAliasColumnDefinition left )
        throws LinkedDataModelException
    {
        // left contains an aliasDataSet.
        IDataSetDefinition original = left.getDataSet( ).getOriginal( );
        IDataSet dataSet = new AliasDataSet( originalDataSet.get( original.getName( ) ), left.getDataSet( ).getName( ));

        IColumnDefinition column = left.getOriginal( );
        // A plain column takes its position and type from the dictionary. A composite column
        // becomes a MultiKeyFormula over the metas of its parts, marked PERSIST_FORMULA.
        if ( column.getCompositeColumns( ).isEmpty( ) )
        {
            int position = dataSet.getDictionary( ).getColumnPosition( left.getOriginal( ).getName( ));
            return new ColumnMeta( dataSet, left.getOriginal( ).getName( ),
                    dataSet.getDictionary( ).getColumnType( position ),
                    position );
        }
        else
        {
            List<IColumnMeta> metas = new ArrayList<IColumnMeta>( );
            for ( IColumnDefinition cd : column.getCompositeColumns( ))
            {
                int position = dataSet.getDictionary( ).getColumnPosition( cd.getName( ));
                IColumnMeta meta = new ColumnMeta( dataSet, cd.getName( ), 
                        dataSet.getDictionary( ).getColumnType( position ), position );
                metas.add( meta );
            }
            MultiKeyFormula formula = new MultiKeyFormula( column.getName( ), metas );
            return new ColumnMeta( dataSet, formula.getName( ), formula.getDataType( ), formula, IColumnMeta.ColumnDecorator.PERSIST_FORMULA );
        }
    }

    /**
     * Expects the set for the column's original data set to be present already; a missing key
     * makes the get return null before the add.
     */
    private void addAColumnToJoinKeyColumnName2Defn( Map<String, Set<String>> joinKeyColumnName2Defn, IAliasColumnDefinition joinColumn ) throws LinkedDataModelException
    {
        joinKeyColumnName2Defn.get( joinColumn.getDataSet( ).getOriginal( ).getName( ) ).add( joinColumn.getName( ));
        logger.fine( "Put:" + joinColumn.getDataSet( ).getOriginal( ).getName( ) + ":" + joinColumn.getName( ));
    }

    /**
     * Hands each holder to LRUUtil for release, whether or not it currently holds a data set.
     */
    public void release( ) throws LinkedDataModelException
    {
        for ( DataSetAndColumn ds : name2DataSet.values( ) )
        {
            LRUUtil.getInstance( ).release( ds );
        }
    }
    
    /**
     * Returns the data set for one original name, containing at least the requested columns when
     * loading succeeds. Transient data sets are rebuilt on every call; persistent ones are kept in
     * the name's holder and rebuilt only when missing or lacking a column.
     */
    private IDataSet createDataSet( String dataSetName, ILinkedDataModelDefinition model, boolean persist, Set<String> columnNames, IColumnLoaderCreator columnLoaderCreator, Map<String, IColumnDefinition>columnName2Defn ) throws LinkedDataModelException
    {
        // Log lines are skipped when the presentation loader creator is used.
        boolean log = !( columnLoaderCreator instanceof QueryElementProvider.ColumnLoaderCreator4Presentation );
        
        // Same check, lock, check again as in prepare; it registers holders when this name has not
        // been registered yet.
        if ( !name2DataSet.containsKey( dataSetName ) )
        {
            // Init the cache/
            synchronized ( name2DataSet )
            // Must be synchronized since many thread                                    
            // can simultaneously check the DataSet position.
            {
                if ( !name2DataSet.containsKey( dataSetName ) )
                {
                    for( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
                    {
                        if ( !name2DataSet.containsKey( dataSet.getOriginal( ).getName( ) ) )
                            name2DataSet.put( dataSet.getOriginal( ).getName( ), new DataSetAndColumn(this) );
                    }
                }
            }
        }
        
        // getLoaders wraps the columns of whatever data set the holder still has, so a transient
        // rebuild reuses already loaded columns and creates loaders only for the columns that are
        // new.
        if ( !persist )
        {
            DataSetAndColumn dAndc = name2DataSet.get( dataSetName );
            Map<String, IBaseColumnLoader> loaders = dAndc.getLoaders( );
            for ( String columnName : columnNames )
            {
                if ( !loaders.containsKey( columnName ) )
                    loaders.put( columnName, columnLoaderCreator.createColumn( columnName2Defn.get( columnName ) ) );
            }
            if ( log )
                logger.fine( "Load Transient data set [" + dataSetName +"]");
            // Transient data sets are not cached; they are rebuilt on each request.
            return createDataSet( dataSetName, loaders );
        }
        else
        {
            IDataSet dataSet = name2DataSet.get( dataSetName ).getDataSet( );
            Set<String> missed = name2DataSet.get( dataSetName ).missedColumns( columnNames );
            // The fast path takes no lock. The slow path locks only this name's holder, so
            // different data sets can load at the same time while one data set loads once.
            if ( dataSet == null || missed.size( ) > 0 )
            {
                synchronized ( name2DataSet.get( dataSetName ) )
                {
                    // check again.
                    missed = name2DataSet.get( dataSetName ).missedColumns( columnNames );
                    if ( name2DataSet.get( dataSetName ).getDataSet( ) == null ||
                            missed.size( ) > 0 )
                    {
                        DataSetAndColumn dAndc = name2DataSet.get( dataSetName );
                        Map<String, IBaseColumnLoader> loaders = dAndc.getLoaders( );
                        for ( String columnName : columnNames )
                        {
                            if ( !loaders.containsKey( columnName ) )
                                loaders.put( columnName, columnLoaderCreator.createColumn( columnName2Defn.get( columnName ) ) );
                        }
                        // For Persist DataSet, we need to cache it.
                        name2DataSet.get( dataSetName ).setDataSet( createDataSet( dataSetName, loaders ) );
                        if ( log )
                            logger.fine( "Load Persist data set [" + dataSetName +"]");
                    }
                    // Read again through the soft reference, because the value just stored can be
                    // cleared at any time.
                    dataSet = name2DataSet.get( dataSetName ).getDataSet( ); // Must get from
                    // data struct here, old data may be released.
                }
                
            }
            // When the collector cleared the data set after it was stored, the whole lookup runs
            // again, which reloads it.
            if ( dataSet == null ) // May be released by cache, read from data directly.
                return createDataSet(dataSetName, model, persist, columnNames, columnLoaderCreator,columnName2Defn);
            return dataSet;
        }
    }

    /**
     * Splits the loaders into run-length encoded columns and plain columns, and builds the DataSet
     * with an empty int array as its third argument.
     */
    private IDataSet createDataSet(String name, Map<String, IBaseColumnLoader> loaders ) 
        throws LinkedDataModelException
    {
        List<IRLEColumnLoader> rleColumns = new ArrayList<IRLEColumnLoader>( );
        List<IColumnLoader> columnLoaders = new ArrayList<IColumnLoader>( );
        for ( IBaseColumnLoader loader : loaders.values( ) )
        {
            if ( loader instanceof IRLEColumnLoader )
                rleColumns.add( (IRLEColumnLoader)loader);
            else
                columnLoaders.add( (IColumnLoader)loader);
        }
        // sort rleColumns by entry count.
        Collections.sort( rleColumns, new Comparator<IRLEColumnLoader>( ){

            public int compare( IRLEColumnLoader first, IRLEColumnLoader second )
            {
                try
                {
                    return first.getEntryCount( ) - second.getEntryCount( );
                }
                catch ( LinkedDataModelException e )
                {
                    return 0;
                }
            }});
        return new DataSet( name, rleColumns.toArray( new IRLEColumnLoader[0] ),
                columnLoaders.toArray( new IColumnLoader[0] ),
                new int[0] );
    }
    
    /**
     * Holds the cached data set for one original name, the names of its columns, and its size and
     * last access time for LRUUtil. Its outer cache is needed so that clearing a data set also
     * clears the joined cache.
     */
    class DataSetAndColumn
    implements ISizeable, Comparable<DataSetAndColumn>
    {
        /**
         * Soft, so the collector may drop the data set; every reader must handle a null result.
         */
        private SoftReference<IDataSet> dataSet;
        /**
         * The column names of the data set stored most recently, used by missedColumns.
         */
        private Set<String> columns;
        private long cachedSize;
        /**
         * Set on each getDataSet call and used by compareTo to order holders.
         */
        private long lastAccessTime;
        private LinkedDataModelCache cache;
        
        public DataSetAndColumn( LinkedDataModelCache owner ) throws LinkedDataModelException
        {
            this.cache = owner;
        }
        
        public void setDataSet( IDataSet dataSet ) throws LinkedDataModelException
        {
            // Clearing one data set also clears every cached joined data set, including joins that
            // did not use it.
            if ( dataSet == null )
            {
                this.dataSet = null;
                this.cachedSize = 0;
                this.columns = null;
                
                synchronized ( cache.cachedJoinedDataSet )
                {
                    cache.cachedJoinedDataSet.clear( );
                }
                
                return;
            }
            long dataSetSize = dataSet.getSize( );
            // A data set larger than the server's maximum is rejected before any field changes, so
            // the previous data set stays in place.
            if ( dataSetSize > LinkedDataModelCacheServer.getInstance( ).getMaxiumDataModelSize( ) )
                    throw new LinkedDataModelException(
                            LinkedDataModelException.ErrorCode.DataModelTooLarge,
                            dataSetSize,
                            LinkedDataModelCacheServer.getInstance( ).getMaxiumDataModelSize( ) );
            this.dataSet = new SoftReference<IDataSet>(dataSet);
            this.columns = new HashSet<String>( );
            IDataSetDataDictionary dict = dataSet.getDictionary( );
            for ( int i = 0; i < dict.getColumnCount( ); i++ )
            {
                columns.add( dict.getColumnName( i ) );
            }
            // Cache the size.
            this.cachedSize = dataSet.getSize( );
            // Only a data set with a positive size frees memory in LRUUtil and is registered
            // there.
            if ( cachedSize > 0 )
            {
                LRUUtil.getInstance( ).freeMemory( cachedSize );
                LRUUtil.getInstance( ).register( this );
            }
        }
        
        public IDataSet getDataSet( ) throws LinkedDataModelException
        {
            // Each read counts as an access, including the ones made internally by missedColumns
            // and getLoaders.
            lastAccessTime = System.currentTimeMillis( );
            return this.dataSet != null ? this.dataSet.get( ) : null;
        }
        
        public Set<String> missedColumns( Set<String> columnNames ) throws LinkedDataModelException
        {
            IDataSet dataSet = getDataSet( );
            // With no data set, every requested column is missing, and the caller's own set is
            // returned.
            if ( dataSet == null )
                return columnNames;
            // Works on a copy, so the caller's set is left untouched.
            Set<String> cols = new HashSet<String>(columnNames);
            if ( this.columns != null )
            {
                cols.removeAll( this.columns );
            }
            return cols;
        }
        
        /**
         * Builds a fresh map with one loader per existing column. Columns before
         * leafColumnStartingPosition get node loaders and the rest get leaf loaders: with a start
         * of 3 and 5 columns, columns 0 to 2 are node columns and 3 to 4 are leaf columns.
         */
        public Map<String, IBaseColumnLoader> getLoaders( ) throws LinkedDataModelException
        {
            IDataSet dataSet = getDataSet( );
            if (dataSet == null )
                return new HashMap<String, IBaseColumnLoader>( );
            Map<String, IBaseColumnLoader> loaders = new HashMap<String, IBaseColumnLoader>( );
            IDataSetDataDictionary dict = dataSet.getDictionary( );
            for ( int i = 0; i < dict.getColumnCount( ); i++ )
            {
                IBaseColumnLoader loader = null;
                if ( i < dataSet.leafColumnStartingPosition( ) )
                    loader = new NodeColumnLoader( dataSet, i );
                else
                    loader = new LeafColumnLoader( dataSet, i );
                loaders.put( dict.getColumnName( i ), loader );
            }
            return loaders;
        }
        
        /**
         * Reports 0 when no data set was ever set or the collector has cleared it; otherwise it
         * reports the size recorded by setDataSet.
         */
        public long getSize( ) throws LinkedDataModelException
        {
            if ( this.dataSet == null )
                return 0;
            IDataSet dataSet = this.dataSet.get( ); // Keep a strong reference here.
            if ( dataSet == null )
                return 0;
            return cachedSize;
        }

        /**
         * Orders holders by last access time, most recent first. With this holder at 100 and the
         * other at 200, the result is 1, so this one sorts after the other.
         */
        public int compareTo( DataSetAndColumn o )
        {
            return o.lastAccessTime == lastAccessTime ? 0 : ( o.lastAccessTime > lastAccessTime ? 1 : -1 );
        }
    }
    
    /**
     * A joined dataset together with the links and datasets it was built from.
     */
    private class CachedJoinedDataSet
    implements ISizeable
    {
        /**
         * The fields hold exactly the objects passed in, including the sets built by
         * getPreJoinedDataSet.
         */
        private IDataSet dataSet;
        private Set<ILinkDefinition> includedJoinDefinition;
        private Set<IDataSet> usedDataSet;
        
        
        public CachedJoinedDataSet( IDataSet dataSet, Set<ILinkDefinition> includedJoinDefinition, Set<IDataSet> usedDataSet ) throws LinkedDataModelException
        {
            this.dataSet = dataSet;
            this.includedJoinDefinition = includedJoinDefinition;
            this.usedDataSet = usedDataSet;
        }
        
        public Set<ILinkDefinition> getLinks( )
        {
            return includedJoinDefinition;
        }
        
        public IDataSet getDataSet( )
        {
            return dataSet;
        }
        
        public Set<IDataSet> getUsedDataSet( )
        {
            return usedDataSet;
        }
        
        /**
         * True when the data sets stored for this join include every data set in the argument.
         */
        public boolean match( Set<IDataSet> usedDataSet )
        {
            if ( this.usedDataSet.containsAll( usedDataSet ))
                return true;
            return false;
        }

        public long getSize( ) throws LinkedDataModelException
        {
            return dataSet.getSize( ); 
        }
    }

    /**
     * Adds up the sizes of the holders and of the joined data sets that are still reachable; a
     * cleared soft reference adds nothing. The joined entries are copied under the cache lock and
     * then measured outside it.
     */
    public long getSize( ) throws LinkedDataModelException
    {
        ArrayList<ISizeable> sizeables = new ArrayList<ISizeable>(name2DataSet.values( ));
        long size = 0;
        for ( ISizeable sizeable : sizeables )
        {
            size += sizeable.getSize( );
        }
        ArrayList<SoftReference<CachedJoinedDataSet>> joined;
        synchronized ( cachedJoinedDataSet )
        {
            joined = new ArrayList<SoftReference<CachedJoinedDataSet>>( cachedJoinedDataSet.values( ) );
        }
        for ( SoftReference<CachedJoinedDataSet> referred : joined )
        {
            CachedJoinedDataSet sizeable = referred.get( );
            if ( sizeable != null )
                size += sizeable.getSize( );
        }

        return size;
    }
}
