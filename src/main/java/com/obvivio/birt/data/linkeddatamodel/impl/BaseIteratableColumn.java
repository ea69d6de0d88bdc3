/*
 * Column that walks its data set's ecode array one row at a time. It either visits every offset or
 * visits only the offsets held in a preset IntSet. next() advances the protected offset field,
 * either directly or through an IndexFeedWithFilter that writes into that field. The value
 * accessors read the ecode at an offset and turn it into a value through the inherited dictionary.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import it.uniroma3.mat.extendedset.intset.IntSet;

public abstract class BaseIteratableColumn extends BaseColumn implements IColumn {
	protected IndexFeeder indexFeeder;
	protected IntSet preSetIndex;
	protected int[] columnData;	
	private int length;
	protected int offset;
	
	public BaseIteratableColumn(IColumnMeta meta , IntSet index)
			throws LinkedDataModelException {
		super(meta);
		this.columnData = dataSet.getColumnData(meta);
		// Starts at -1, so the first next() lands on offset 0 or on the first index entry.
		this.offset = -1;
		this.preSetIndex = index;
		// The feeder exists only when an index is given, and next() uses that null check to choose
		// its mode.
		this.indexFeeder = this.preSetIndex == null
				? null
				: new IndexFeedWithFilter(this ,this.preSetIndex);
		length=this.columnData.length;
	}

	public int getCurrentOffset() {
		return offset;
	}

	public Object getCurrentValue() throws LinkedDataModelException {
		return getValueAtOffset(offset);
	}

	/**
	 * Valid only after next() has returned true; at the initial offset of -1 the array read throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getCurrentECode() throws LinkedDataModelException {
		return columnData[offset];
	}

	public int getECodeAtOffset(int offset) throws LinkedDataModelException {
		return columnData[offset];
	}

	public Object getValueAtEcode(int ecode) throws LinkedDataModelException {
		return dictionary.getValue(ecode);
	}

	public Object getValueAtOffset(int offset) throws LinkedDataModelException {
		return dictionary.getValue(getECodeAtOffset(offset));
	}

	public int getValueEcode(Object value) throws LinkedDataModelException {
		// The value must be Comparable, or the cast throws ClassCastException.
		return dictionary.getIndex((Comparable) value);
	}

	public boolean next() {
		// With an index, the feeder sets offset itself. Without one, the column visits offsets 0
		// to length-1 in order and returns false after the last.
		if (indexFeeder != null) {
			return indexFeeder.next();
		} else {
			offset += 1;
			return offset < length;
		}
	}

	/**
	 * The argument is tested as a row offset. With an index it is a membership test; without one
	 * it is a bounds check against the column length.
	 */
	public boolean containsOffset(int ecode) {
		if (preSetIndex != null)
			return preSetIndex.contains(ecode);
		else
			return (ecode >= 0 && ecode < columnData.length);
	}

	public boolean filtered() {
		return preSetIndex != null;
	}

	/**
	 * Feeds offsets from the preset index in position order and writes each one into the enclosing
	 * column's offset field.
	 */
	class IndexFeedWithFilter implements IndexFeeder {

		private BaseIteratableColumn column;
		private IntSet indexSet;
		private int currentCount;
		private int size;

		public IndexFeedWithFilter(BaseIteratableColumn column,
				IntSet preSetIndex) {
			this.column = column;
			this.indexSet = preSetIndex;
			this.currentCount = -1;
			this.size = indexSet.size();

		}

		public boolean next() {
			currentCount++;
			if (currentCount < size) {
				column.offset = indexSet.get(currentCount);
				return true;
			} else
				return false;
		}

		/**
		 * Moves to the first index entry at or after start, if that entry is at most end. With
		 * index {2,5,9}, start 4 and end 7, the search gives insertion point 1, entry 5 is at most
		 * 7, so offset becomes 5 and the call returns true. With start 6 and end 8, entry 9
		 * exceeds 8, so it returns false and leaves the position unchanged. If start is past every
		 * entry, the feed is moved to its end and the call returns false.
		 */
		public boolean setToRange(int start, int end) {
			int targetIndex = binarySearch(indexSet, start);
			if (targetIndex >= 0) {
				currentCount = targetIndex - 1;
				return next();
			} else {
				targetIndex = -1 * (targetIndex + 1);
				if ((!indexSet.isEmpty())
						&& (targetIndex >= indexSet.size() || indexSet
								.get(targetIndex) <= end)) {
					currentCount = targetIndex - 1;
					return next();
				}
				return false;
			}
		}

	}

	protected interface IndexFeeder {
		public boolean next();

		public boolean setToRange(int start, int end);
	}

	 /**
	  * Binary search over the IntSet by position, assuming get(i) returns entries in ascending
	  * order. It returns the matching position, or -(insertion point + 1) when the key is absent;
	  * for example, key 6 in {2,5,9} gives -3.
	  */
	 private static int binarySearch(IntSet a, int key) {
	        int low = 0;
	        int high = a.size()-1;

	        while (low <= high) {
	            int mid = (low + high) >>> 1;
	            int midVal = a.get(mid);
	            int cmp = midVal - key;

	            if (cmp < 0)
	                low = mid + 1;
	            else if (cmp > 0)
	                high = mid - 1;
	            else
	                return mid; // key found
	        }
	        return -(low + 1);  // key not found.
	    }
	 
		/**
		 * Falls back to the full column length when the index is null.
		 */
		public int size() throws LinkedDataModelException {
			if (preSetIndex != null)
				return preSetIndex.size();
			return columnData.length;
		}
}
