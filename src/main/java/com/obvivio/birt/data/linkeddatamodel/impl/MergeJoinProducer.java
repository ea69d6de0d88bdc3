/*
 * Merges several join-unit providers by key. Each step takes the smallest current key, gathers the
 * values of every provider at that key and advances those providers, while the other providers
 * contribute DUMMYJOINUNIT values. A CartesianProducer then yields the combinations for that group
 * before the next group is built.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.IJoinUnitProvider;

public class MergeJoinProducer {
    private IJoinUnitProvider[] joinUnitProducer;
    private CartesianProducer currentCartesianProducer;
    private int[] resultHolder;

    public MergeJoinProducer(IJoinUnitProvider[] joinUnitProducer) {
        this.joinUnitProducer = joinUnitProducer;
        this.resultHolder = new int[this.joinUnitProducer.length];
        this.populateCartesianProducer();
    }

    /**
     * Returns the same resultHolder array, shared with every CartesianProducer, on each call. When
     * the current group is used up, the next group is built and the call retries. Returns null
     * once no provider has a key below DUMMYJOINUNIT.key.
     */
    public int[] next() {
        if (this.currentCartesianProducer == null || !this.currentCartesianProducer.next()) {
            if (!this.populateCartesianProducer()) {
                return null;
            } else {
                return this.next();
            }
        } else {
            return this.resultHolder;
        }
    }

    private boolean populateCartesianProducer() {
        int base = this.baseValue4Comparsion();
        if (base == IJoinUnitProvider.DUMMYJOINUNIT.key)
            return false;
        int[][] joinUnits = new int[this.joinUnitProducer.length][];

        for (int i = 0; i < this.joinUnitProducer.length; i++) {
            if (base == this.joinUnitProducer[i].current().key) {
                joinUnits[i] = this.joinUnitProducer[i].current().values;
                this.joinUnitProducer[i].next();
            } else {
                joinUnits[i] = IJoinUnitProvider.DUMMYJOINUNIT.values;
            }
        }
        this.currentCartesianProducer = new CartesianProducer(joinUnits, this.resultHolder);
        return true;
    }

    /**
     * The search starts from DUMMYJOINUNIT.key, so a result equal to it means no provider has a
     * smaller key.
     */
    private int baseValue4Comparsion() {
        int base = IJoinUnitProvider.DUMMYJOINUNIT.key;

        for (IJoinUnitProvider producer : this.joinUnitProducer) {
            if (base > producer.current().key)
                base = producer.current().key;
        }

        return base;
    }
}
