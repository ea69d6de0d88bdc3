/*
 * Interface with no members; implementing it adds no behaviour.
 */
package com.obvivio.birt.data.linkeddatamodel.api;

public interface IDataCenter
{
}
