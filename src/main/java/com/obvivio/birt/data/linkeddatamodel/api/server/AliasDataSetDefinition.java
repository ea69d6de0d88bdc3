/*
 * Defines a named alias over an original data set definition and keeps an ordered list of alias
 * columns that callers add one at a time. Two aliases are equal when they wrap equal originals and
 * hold equal columns in the same order.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

public class AliasDataSetDefinition extends NamedObject implements
		IAliasDataSetDefinition {
	private IDataSetDefinition original;
	private List<IAliasColumnDefinition> columns;

	public AliasDataSetDefinition(String name, IDataSetDefinition original) {
		super(name);
		this.original = original;
		// Keeps columns in the order they were added, and equals relies on that order.
		columns = new ArrayList<IAliasColumnDefinition>();
	}

	public IDataSetDefinition getOriginal() {
		return original;
	}

	public void addColumn(IAliasColumnDefinition column)
			throws LinkedDataModelException {
		columns.add(column);
	}

	public List<IAliasColumnDefinition> getColumns()
			throws LinkedDataModelException {
		// Returns the list itself, so changes the caller makes to it change this alias.
		return columns;
	}

	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * The alias name is not compared here, only the original and the columns, position by
	 * position.
	 */
	public boolean equals(Object o) {
		try {
			if (o != null && o instanceof IAliasDataSetDefinition) {
				if (!getOriginal().equals(
						((IAliasDataSetDefinition) o).getOriginal())) {
					return false;
				}
				List<IAliasColumnDefinition> otherColumns = ((IAliasDataSetDefinition) o)
						.getColumns();
				if (otherColumns.size() != columns.size()) {
					return false;
				}
				for (int i = 0; i < otherColumns.size(); i++) {
					if (!columns.get(i).equals(otherColumns.get(i))) {
						return false;
					}
				}
				return true;
			}

			return false;
		} catch (LinkedDataModelException e) {
			return false;
		}
	}
}
