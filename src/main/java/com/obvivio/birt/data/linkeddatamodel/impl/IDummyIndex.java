package com.obvivio.birt.data.linkeddatamodel.impl;

/**
 * Marker interface for dummy indexes.
 */
public interface IDummyIndex {
}
