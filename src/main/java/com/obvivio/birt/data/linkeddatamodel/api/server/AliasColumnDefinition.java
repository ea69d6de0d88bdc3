/*
 * Wraps an existing column definition so it can be addressed through an alias data set, and takes
 * its name from the original column. Two alias columns are equal when they share the same original
 * column and their alias data sets have the same name. getQualifiedName builds a label from the
 * alias and the column name.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public class AliasColumnDefinition extends NamedObject implements
		IAliasColumnDefinition {
	private IColumnDefinition original;
	private IAliasDataSetDefinition dataSet;

	public AliasColumnDefinition(IAliasDataSetDefinition dataSet,
			IColumnDefinition original) {
		super(original.getName());
		this.original = original;
		this.dataSet = dataSet;
	}

	public IColumnDefinition getOriginal() {
		return original;
	}

	public IAliasDataSetDefinition getDataSet() {
		return dataSet;
	}

	public void setDataSet(IAliasDataSetDefinition dataSet) {
		this.dataSet = dataSet;
	}

	public int hashCode() {
		// Uses the alias data set's own hashCode, while equals compares only the alias data set's
		// name.
		return original.hashCode() + dataSet.hashCode();
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof IAliasColumnDefinition) {
			return original.equals(((IAliasColumnDefinition) o).getOriginal())
					&& dataSet.getName().equals(
							((IAliasColumnDefinition) o).getDataSet().getName());
		}
		return false;
	}

	public String getQualifiedName() {
		// For example, an alias "buyers" and a column "id" give "buyers::id".
		return dataSet.getName() + "::" + getName();
	}
}
