/*
 * Averages a target column over the rows of a source column by reading the data set directly
 * instead of cached values. The constructor builds one of three strategies from the target
 * column's type: pre-aggregated, leaf or node. For each source row, onRow asks that strategy for a
 * partial sum and count at the source's current offset and adds them factor times. finish appends
 * sum / count to the shared valueHolder, and start must reset the totals before a new group.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.IDirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.DirectAccessColumnForPreAggr;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IDirectAggregation;

import java.util.List;

public class DirectAve implements IDirectAggregation {

	private IDataSet dataSet;
	private IColumn sourceColumn;
	private IDirectAccessColumn targetColumn;
	private AveValueFetcher aveValueFetcher;
	private List<Object> valueHolder;
	private double sum;
	private int count;

	public DirectAve(IColumn sourceColumn, IColumnMeta targetColumn,
			List<Object> valueHolder) throws LinkedDataModelException {
		this.sourceColumn = sourceColumn;
		this.dataSet = sourceColumn.getDataSet();
		this.targetColumn = ColumnFactory
				.createDirectAccessColumn(targetColumn);
		// The pre-aggregated check comes first, so such a column uses PreAggrValueFetcher whatever
		// isLeaf returns.
		if (this.targetColumn instanceof DirectAccessColumnForPreAggr) {
			this.aveValueFetcher = new PreAggrValueFetcher(
					(DirectAccessColumnForPreAggr) this.targetColumn);
		} else if (this.targetColumn.isLeaf()) {
			this.aveValueFetcher = new LeafAveValueFetcher();
		} else {
			this.aveValueFetcher = new NodeAveValueFetcher();
		}
		this.valueHolder = valueHolder;
	}

	public void start() {
		this.sum = 0;
		this.count = 0;
	}

	public void finish() {
		// If no row contributed a count, the double division yields NaN.
		valueHolder.add(sum / count);
	}

	private interface AveValueFetcher {
		void getAveValue(AveResult result) throws LinkedDataModelException;
	}

	/**
	 * Both fields start at 0, so a strategy that returns early leaves a zero contribution.
	 */
	private class AveResult {
		public double sum;
		public int count;
	}

	private class PreAggrValueFetcher implements AveValueFetcher {

		private DirectAccessColumnForPreAggr column;

		public PreAggrValueFetcher(DirectAccessColumnForPreAggr column)
				throws LinkedDataModelException {
			this.column = column;
		}

		public void getAveValue(AveResult result)
				throws LinkedDataModelException {
			// Positions the target at the source's current row. The stored value becomes the sum,
			// and the leaf boundary size for the source position at that offset becomes the count.
			targetColumn.moveTo(sourceColumn.getCurrentOffset());
			if (targetColumn.getCurrentValue() == null)
				return;
			result.sum = ((Number) targetColumn.getCurrentValue())
					.doubleValue();
			result.count = dataSet.getLeafBoundarySize(
					sourceColumn.getPosition(),
					targetColumn.getCurrentOffset());
		}

	}

	private class LeafAveValueFetcher implements AveValueFetcher {

		public void getAveValue(AveResult result)
				throws LinkedDataModelException {
			/*
			 * If the target level is below the source level, aggregate over
			 * the descendant leaves; otherwise use the value at the source's
			 * own offset when the source is a leaf.
			 */
			if (targetColumn.getPosition() <= sourceColumn.getPosition()) {
				// A non-leaf source at or below the target level contributes nothing here.
				if (sourceColumn.isLeaf()) {
					targetColumn.moveTo(sourceColumn.getCurrentOffset());
					if (targetColumn.getCurrentValue() == null)
						return;
					result.sum = ((Number) targetColumn.getCurrentValue())
							.doubleValue();
					result.count = 1;
				}
			} else {
				double sum = 0;
				int count = 0;

				int end = dataSet.getChildNodeEndingOffset(targetColumn
						.getPosition(), sourceColumn.getPosition(), sourceColumn
						.getCurrentOffset());
				// The child range includes end, and null values are skipped without raising the
				// count.
				for (int i = dataSet.getChildNodeStartingOffset(targetColumn
						.getPosition(), sourceColumn.getPosition(), sourceColumn
						.getCurrentOffset()); i <= end; i++) {
					targetColumn.moveTo(i);
					if (targetColumn.getCurrentValue() != null) {
						sum += ((Number) targetColumn.getCurrentValue())
								.doubleValue();
						count++;
					}
				}
				result.sum = sum;
				result.count = count;
			}
		}

	}

	private class NodeAveValueFetcher implements AveValueFetcher {

		public void getAveValue(AveResult result)
				throws LinkedDataModelException {
			/*
			 * If the target level is below the source level, aggregate over
			 * the descendant nodes weighted by their leaf counts; otherwise
			 * use the value of the target's ancestor node of the source,
			 * weighted by the source's leaf count.
			 */
			if (targetColumn.getPosition() <= sourceColumn.getPosition()) {
				// Moves to the target-level node that encloses the current source offset.
				targetColumn.moveTo(dataSet.getParentNodeOffset(sourceColumn
						.getPosition(), targetColumn.getPosition(),
						sourceColumn.getCurrentOffset()));
				if (sourceColumn.isLeaf()) {
					if (targetColumn.getCurrentValue() == null)
						return;
					result.sum = ((Number) targetColumn.getCurrentValue())
							.doubleValue();
					result.count = 1;
				} else {
					// A non-leaf source weights the node value by its leaf count; a value of 2.5
					// over 4 leaves gives sum 10 and count 4.
					int boundary1 = dataSet.getLeafBoundarySize(sourceColumn
							.getPosition(), sourceColumn.getCurrentOffset());
					if (targetColumn.getCurrentValue() == null)
						return;
					result.sum = ((Number) targetColumn.getCurrentValue())
							.doubleValue()
							* boundary1;
					result.count = boundary1;
				}

			} else {
				double sum = 0;
				int count = 0;

				int end = dataSet.getChildNodeEndingOffset(targetColumn
						.getPosition(), sourceColumn.getPosition(), sourceColumn
						.getCurrentOffset());
				for (int i = dataSet.getChildNodeStartingOffset(targetColumn
						.getPosition(), sourceColumn.getPosition(), sourceColumn
						.getCurrentOffset()); i <= end; i++) {
					targetColumn.moveTo(i);
					// Each child's value is weighted by its own leaf count, so children of 2.0
					// over 1 leaf and 5.0 over 3 leaves give sum 17 and count 4.
					int boundary1 = dataSet.getLeafBoundarySize(targetColumn
							.getPosition(), i);
					if (targetColumn.getCurrentValue() != null) {
						sum += ((Number) targetColumn.getCurrentValue())
								.doubleValue() * boundary1;
						count += boundary1;
					}
				}
				result.sum = sum;
				result.count = count;
			}
		}

	}

	public void onRow(int factor) throws LinkedDataModelException {
		AveResult aveResult = new AveResult();
		aveValueFetcher.getAveValue(aveResult);
		// Adding the same partial result factor times equals weighting it by factor; a factor of 0
		// adds nothing.
		for (int i = 0; i < factor; i++) {
			this.sum += aveResult.sum;
			this.count += aveResult.count;
		}
	}

}
