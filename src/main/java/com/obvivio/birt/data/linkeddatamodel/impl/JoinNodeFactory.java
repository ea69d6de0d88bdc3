/*
 * Declares an empty final class that has no members.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

public final class JoinNodeFactory
{
}
