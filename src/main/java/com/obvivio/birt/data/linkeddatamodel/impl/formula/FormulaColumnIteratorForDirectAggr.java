/*
 * Subclass of BaseFormulaColumnIterator with no state or behavior of its own: it passes the source
 * columns and formulas to the base constructor, which computes the related source columns, leaf
 * columns and offset holder.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.formula;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.impl.DirectAccessColumn;
import com.obvivio.birt.data.linkeddatamodel.impl.aggregation.NodeColumnTargetValue;

import java.util.List;

public class FormulaColumnIteratorForDirectAggr extends BaseFormulaColumnIterator
{
	
	
	
	
	public FormulaColumnIteratorForDirectAggr( IColumn[] sourceColumns,
			DirectAccessColumn[] leafColumnMetasFromFormula,
			IFormula[] formulas, List<NodeColumnTargetValue>[] formulaValues ) throws LinkedDataModelException
	{
		super( sourceColumns, formulas );
	}
}
