/*
 * Joins two alias columns, a left one and a right one.
 */
package com.obvivio.birt.data.linkeddatamodel.api.server;

public interface ILinkDefinition {
	public IAliasColumnDefinition getLeft();

	public IAliasColumnDefinition getRight();
}
