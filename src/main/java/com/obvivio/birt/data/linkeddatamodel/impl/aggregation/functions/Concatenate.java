/*
 * Joins the values of one group level into a single string, bounded by a maximum length, with an
 * optional separator and optional removal of duplicates. The constructor reads up to three
 * arguments; each is either a literal or a ColumnMeta whose formula is evaluated. finish
 * dispatches on the fetcher's runtime type and expands leaf and node entries by their factor. It
 * gathers the values into a list or an insertion-ordered set and passes them to
 * getConcatenateValueFromList, whose string is appended through addValue.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.aggregation.functions;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.AggregationTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.BaseAggregationInstance;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.INodeColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.IStartFinishListener;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValue;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.LeafColumnTargetValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class Concatenate extends BaseAggregationInstance {

	private IStartFinishListener fetcher;
	private int groupLevel;
	private String separator = "";
	/**
	 * Default cap on the joined length; only a positive second argument replaces it.
	 */
	private int maxLength = 1024;
	/**
	 * When false, values are gathered in a LinkedHashSet, so each distinct value appears once, in
	 * first-seen order.
	 */
	private boolean showAllValues = true;

	public Concatenate(List<Object> valueHolder, IStartFinishListener fetcher,
			int groupLevel, Object[] arguments) throws LinkedDataModelException {
		super(valueHolder);
		this.fetcher = fetcher;
		this.groupLevel = groupLevel;
		if (arguments != null) {
			try {
				if (arguments.length >= 1) {
					if (arguments[0] instanceof ColumnMeta) {
						ColumnMeta meta = ((ColumnMeta) arguments[0]);
						this.separator = (String) DataTypeUtil.convert(meta
								.getFormula().evaluate(), DataType.STRING_TYPE);
					} else {
						this.separator = arguments[0].toString();
					}
				}
				// Any failure converting or parsing the length is swallowed and the default is
				// kept. Only a BirtException from the separator reaches the outer catch, where it
				// is rethrown wrapped.
				if (arguments.length >= 2) {
					try {
						if (arguments[1] instanceof ColumnMeta) {
							ColumnMeta meta = ((ColumnMeta) arguments[1]);
							int length = (Integer) DataTypeUtil.convert(meta
									.getFormula().evaluate(),
									DataType.INTEGER_TYPE);
							if (length > 0) {
								this.maxLength = length;
							}
						} else {
							int length = Integer.parseInt(String
									.valueOf(arguments[1]));
							if (length > 0) {
								this.maxLength = length;
							}
						}
					} catch (Exception ex) {

					}
				}
				// Only an argument list of exactly three elements sets this flag. A null or blank
				// third argument turns duplicate removal on.
				if (arguments.length == 3) {
					if (arguments[2] == null
							|| arguments[2].toString().trim().length() == 0) {
						this.showAllValues = false;
					} else {
						try {
							if (arguments[2] instanceof ColumnMeta) {
								ColumnMeta meta = ((ColumnMeta) arguments[2]);
								this.showAllValues = (Boolean) DataTypeUtil
										.convert(meta.getFormula().evaluate(),
												DataType.BOOLEAN_TYPE);
							} else {
								this.showAllValues = Boolean
										.parseBoolean(arguments[2]
												.toString());
							}
						} catch (Exception ex) {
						}
					}
				}
			} catch (BirtException ex) {
				throw LinkedDataModelException.wrap(ex);
			}
		}
	}

	public void start() throws LinkedDataModelException {
	}

	public void finish() throws LinkedDataModelException {
		if (fetcher instanceof LeafColumnTargetValueFetcher) {
			finish((LeafColumnTargetValueFetcher) fetcher);
		} else if (fetcher instanceof INodeColumnTargetValueFetcher) {
			finish((INodeColumnTargetValueFetcher) fetcher);
		} else {
			finish((AggregationTargetValueFetcher) fetcher);
		}
	}

	private void finish(LeafColumnTargetValueFetcher fetcher) {
		List<LeafColumnTargetValue> cachedValues = fetcher
				.getCachedValue(groupLevel);
		List values = new ArrayList();
		for (int i = 0; i < cachedValues.size(); i++) {
			values.addAll(getCandidateList(
					cachedValues.get(i).getValues(),
					cachedValues.get(i).getFactor()));
		}
		// The second pass with factor 1 removes duplicates across all entries when showAllValues
		// is false; otherwise it only copies the list.
		this.addValue(getConcatenateValueFromList(getCandidateList(values, 1)));
	}

	private Collection getCandidateList(List values, int factor) {
		Collection result = null;
		if (showAllValues) {
			result = new ArrayList();
		} else {
			result = new LinkedHashSet();
		}
		for (Object o : values) {
			for (int i = 0; i < factor; i++) {
				result.add(o);
			}
		}
		return result;
	}

	private String getConcatenateValueFromList(Collection list) {
		StringBuffer buffer = new StringBuffer();
		if (list.size() > 0) {
			for (Object o : list) {
				if (o == null)
					continue;
				String currentValue = o.toString();
				// Stops the join before a value whose text would push the buffer past maxLength.
				// With maxLength 10, separator "," and values "abc", "defg", "hi", the buffer
				// reaches "abc,defg," (9 characters), then 9 > 10 - 2 stops the loop, giving
				// "abc,defg".
				if (buffer.length() > maxLength - currentValue.length())
					break;
				// Blank values are skipped here, but they still took part in the length check
				// above.
				if (currentValue.trim().length() > 0) {
					buffer.append(currentValue).append(separator);
				}
			}
		}
		// nothing appended, so there is no trailing separator to strip
		if (buffer.length() == 0)
			return "";
		// Every appended value is followed by the separator, so removing separator.length()
		// characters strips just the last one.
		return buffer.toString().substring(0,
				buffer.length() - separator.length());
	}

	private void finish(INodeColumnTargetValueFetcher fetcher) {
		List<NodeColumnTargetValue> cachedValues = fetcher
				.getCachedValue(groupLevel);
		Collection values = null;
		if (showAllValues) {
			values = new ArrayList();
		} else {
			values = new LinkedHashSet();
		}
		for (int i = 0; i < cachedValues.size(); i++) {
			for (int j = 0; j < cachedValues.get(i).getFactor(); j++) {
				// Nulls are added too; the join step skips them.
				values.add(cachedValues.get(i).getValue());
			}
		}
		this.addValue(getConcatenateValueFromList(values));
	}

	private void finish(AggregationTargetValueFetcher fetcher) {
		Collection values = getCandidateList(fetcher.getValueList(groupLevel),
				1);
		this.addValue(getConcatenateValueFromList(values));
	}
}
