package com.obvivio.birt.data.linkeddatamodel.api.server;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;

public class ColumnDefinition extends NamedObject implements IColumnDefinition {
	private IDataSetDefinition dataSet;
	private int dataType;
	private List<IColumnDefinition> compositeColumn;

	public ColumnDefinition(String name, IDataSetDefinition dataSet,
			int dataType) {
		super(name);
		this.dataSet = dataSet;
		this.dataType = dataType;
		compositeColumn = new ArrayList<IColumnDefinition>();
	}

	/**
	 * Builds a composite column from several columns. The data set comes from the first one, so
	 * the list must not be empty. The data type is always string for a composite.
	 */
	public ColumnDefinition(List<IColumnDefinition> compositeColumn) {
		super(getCompositeColumnName(compositeColumn));
		this.dataSet = compositeColumn.get(0).getDataSet();
		this.compositeColumn = new ArrayList<IColumnDefinition>();
		this.compositeColumn.addAll(compositeColumn);
		this.dataType = DataType.STRING_TYPE;
	}

	public IDataSetDefinition getDataSet() {
		return dataSet;
	}

	public void setDataSet(IDataSetDefinition dataSet) {
		this.dataSet = dataSet;
	}

	public int getDataType() {
		return dataType;
	}

	public int hashCode() {
		return getName().hashCode() + dataSet.hashCode();
	}

	public boolean equals(Object o) {
		// The column name, the data type and the data set name are compared here.
		if (o != null && o instanceof IColumnDefinition) {
			return getName().equals(((IColumnDefinition) o).getName())
					&& dataType == ((IColumnDefinition) o).getDataType()
					&& dataSet.getName().equals(
							((IColumnDefinition) o).getDataSet().getName());
		}
		return false;
	}

	/**
	 * Returns the internal list. It is empty for a column built with the name constructor.
	 */
	public List<IColumnDefinition> getCompositeColumns() {
		return this.compositeColumn;
	}

	private static String getCompositeColumnName(
			List<IColumnDefinition> compositeColumns) {
		// Example: columns "a" and "b" give "$$INTERNAL_COMPOSITE_COLUMN$$a$$b$$".
		String name = "$$INTERNAL_COMPOSITE_COLUMN$$";
		for (IColumnDefinition column : compositeColumns) {
			name += column.getName() + "$$";
		}
		return name;
	}
}
