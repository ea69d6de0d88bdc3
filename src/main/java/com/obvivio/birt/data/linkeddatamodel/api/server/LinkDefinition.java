/*
 * Directed link between a left alias column and a right alias column. It compares both ends in
 * order and prints as a readable arrow.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public class LinkDefinition implements ILinkDefinition {

	private IAliasColumnDefinition left;
	private IAliasColumnDefinition right;

	public LinkDefinition(IAliasColumnDefinition left, IAliasColumnDefinition right) {
		this.left = left;
		this.right = right;
	}

	public IAliasColumnDefinition getLeft() {
		return left;
	}

	public IAliasColumnDefinition getRight() {
		return right;
	}

	public int hashCode() {
		// The sum does not depend on order, but equals does, so a reversed link has the same hash
		// and is still not equal.
		return left.hashCode() + right.hashCode();
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof ILinkDefinition) {
			return left.equals(((ILinkDefinition) o).getLeft())
					&& right.equals(((ILinkDefinition) o).getRight());
		}
		return false;
	}

	public String toString() {
		// Gives, for example, "orders.id-->customers.orderId", using the alias data set names.
		return left.getDataSet().getName() + "." + left.getName() + "-->"
				+ right.getDataSet().getName() + "." + right.getName();
	}
}
