/*
 * Resolves a linked data model definition against concrete data sets. The constructor wraps each
 * aliased data set whose original is supplied in an AliasDataSet, keyed by alias name. It then
 * turns every used link definition into a Link between two column metas. createColumnMeta maps an
 * alias column to its position and type in that aliased data set. A column made of composite
 * columns becomes a meta over a persisted MultiKeyFormula of its parts instead.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.AliasDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.MultiKeyFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ILink;
import com.obvivio.birt.data.linkeddatamodel.api.query.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;

public class PreparedLinkedDataSet implements IPreparedLinkedDataSet {
	private Map<String, IDataSet> name2DataSet;
	private Map<String, IDataSet> aliasDataSetNameToDataSet;
	private List<ILink> links;

	public PreparedLinkedDataSet(Map<String, IDataSet> name2DataSet, List<ILinkDefinition> usedLinks,
			ILinkedDataModelDefinition linkedDataModel) throws LinkedDataModelException {
		this.name2DataSet = name2DataSet;
		aliasDataSetNameToDataSet = new HashMap<String, IDataSet>();
		for (IAliasDataSetDefinition dataSet : linkedDataModel.getDataSets()) {
			// Aliases whose original data set is not supplied are skipped, so getDataSet returns
			// null for them and createColumnMeta cannot resolve their columns.
			if (name2DataSet.containsKey(dataSet.getOriginal().getName())) {
				aliasDataSetNameToDataSet.put(dataSet.getName(),
						new AliasDataSet(this.name2DataSet.get(dataSet.getOriginal().getName()), dataSet.getName()));
			}
		}

		// Links are built only after the alias map is filled, because createColumnMeta looks up
		// each side's data set in that map.
		links = new ArrayList<ILink>();
		for (ILinkDefinition link : usedLinks) {
			links.add(new Link(createColumnMeta(link.getLeft()), createColumnMeta(link.getRight())));
		}
	}

	@Override
	public IColumnMeta createColumnMeta(IAliasColumnDefinition aliasColumn) throws LinkedDataModelException {
		IDataSet dataSet = aliasDataSetNameToDataSet.get(aliasColumn.getDataSet().getName());
		IColumnDefinition column = aliasColumn.getOriginal();
		// A plain column is found by its original name in the alias data set's dictionary;
		// composite keys take the else branch.
		if (column.getCompositeColumns().isEmpty()) {
			int position = dataSet.getDictionary().getColumnPosition(column.getName());
			return new ColumnMeta(dataSet, column.getName(), dataSet.getDictionary().getColumnType(position),
					position);
		} else {
			List<IColumnMeta> metas = new ArrayList<IColumnMeta>();
			for (IColumnDefinition cd : column.getCompositeColumns()) {
				int position = dataSet.getDictionary().getColumnPosition(cd.getName());
				IColumnMeta meta = new ColumnMeta(dataSet, cd.getName(), dataSet.getDictionary().getColumnType(position), position);
				metas.add(meta);
			}
			// The formula combines the part metas in definition order, and the resulting meta
			// takes the formula's name and data type rather than those of any part, with the
			// PERSIST_FORMULA decorator.
			MultiKeyFormula formula = new MultiKeyFormula(column.getName(), metas);

			return new ColumnMeta(dataSet, formula.getName(), formula.getDataType(), formula,
					IColumnMeta.ColumnDecorator.PERSIST_FORMULA);
		}
	}

	@Override
	public IDataSet getDataSet(String name) throws LinkedDataModelException {
		// Null for a name with no alias entry.
		return aliasDataSetNameToDataSet.get(name);
	}

	@Override
	public List<ILink> getLinks() throws LinkedDataModelException {
		// The list built once in the constructor is returned directly.
		return links;
	}
	@Override
	public IColumnMeta createColumnMeta(IAliasColumnDefinition column, IColumnMeta.ColumnDecorator decorator)
			throws LinkedDataModelException {
		IDataSet dataSet = aliasDataSetNameToDataSet.get(column.getDataSet().getName());
		// Decorators other than null, NONE, FORMULA and JOINED keep the integer type instead of the
		// column's own data type.
		int dataType = DataType.INTEGER_TYPE;
		if (decorator == null || decorator == IColumnMeta.ColumnDecorator.NONE || decorator == IColumnMeta.ColumnDecorator.FORMULA || decorator == IColumnMeta.ColumnDecorator.JOINED)
			dataType = column.getOriginal().getDataType();
		
		// The position is looked up by the alias column's own name, whereas the one-argument
		// createColumnMeta uses the original column's name.
		return new ColumnMeta(dataSet, column.getName(), dataType,
				dataSet.getDictionary().getColumnPosition(column.getName()), decorator);
	}
}
