/*
 * Growable int buffer. Callers append single values, runs of one repeated value, or whole arrays,
 * and get() returns a trimmed copy of everything appended so far. The backing array starts at 4096
 * slots and doubles whenever an append would reach its end.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import java.util.Arrays;

public class ArrayFeeder {
	private int currsor = 0;
	private int[] array = new int[4096];

	public void add(int value, int length) {
		// Loops because one doubling may not be enough. The test uses >=, so the array grows even
		// when the run would fit exactly. For example, with the cursor at 4000, adding 200 reaches
		// 4200 and doubles the array to 8192.
		while (currsor + length >= array.length) {
			ensureCapacity();
		}
		Arrays.fill(array, currsor, currsor + length, value);
		currsor = currsor + length;
	}

	public void add(int value) {
		if (currsor >= array.length) {
			ensureCapacity();
		}
		array[currsor] = value;
		currsor = currsor + 1;

	}

	public void add(int[] value) {
		while (currsor + value.length >= array.length) {
			ensureCapacity();
		}
		System.arraycopy(value, 0, array, currsor, value.length);
		currsor = currsor + value.length;
	}

	private void ensureCapacity() {
		int[] newarray = new int[array.length * 2];
		System.arraycopy(array, 0, newarray, 0, array.length);
		array = newarray;
	}

	public int getCurrentLength() {
		return currsor ;
	}

	/**
	 * Returns a new array of exactly the appended length, so later appends do not affect an array
	 * already returned.
	 */
	public int[] get() {
		int[] newarray = new int[currsor];
		System.arraycopy(array, 0, newarray, 0, currsor);
		return newarray;
	}
}
