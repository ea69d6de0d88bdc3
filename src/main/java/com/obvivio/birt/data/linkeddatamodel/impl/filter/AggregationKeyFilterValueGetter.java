/*
 * Supplies the value of one named aggregation at the current group key, for use by filters. The
 * constructor builds a template ecode array. Positions fixed by the filter's axis qualifier get
 * their ecode once. The other positions are recorded so that consumeEcodes can copy them in from
 * each incoming ecode array. get then looks up the aggregation value for the assembled key in the
 * value cursor, so consumeEcodes must run first, or the free positions hold zero.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.ColumnFactory;
import com.obvivio.birt.data.linkeddatamodel.api.IColumn;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOperationWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.AggrValueCursor;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.DrillNodeFormula;
import com.obvivio.birt.data.linkeddatamodel.impl.mdquery.EcodeChain;

import java.util.List;
import java.util.Map;

public class AggregationKeyFilterValueGetter implements IEcodeConsumer, IValueGetter{

	private int[] base;
	private int[] dimensionPositionInAggrValueCursor;
	private AggrValueCursor valueCursor;
	private String aggrName;
	
	
	public AggregationKeyFilterValueGetter(String aggrName, 
			AggrValueCursor valueCursor, IOperationWithAxisQualifier filter,List<IColumnMeta> groupColumns) throws LinkedDataModelException{
		this.aggrName = aggrName;
		this.valueCursor = valueCursor;
		Map<IColumnMeta, Object> axisQualifier = filter.getAxisQualifier();
		IColumnMeta[] aggrGroupColumn = valueCursor.getGroupColumns(aggrName);
		// One slot per group column the qualifier does not fix; for example, 3 group columns with
		// 1 qualified column leaves 2 free positions.
		this.dimensionPositionInAggrValueCursor = new int[aggrGroupColumn.length - axisQualifier.size()];
		base = new int[aggrGroupColumn.length];
		int j = 0;
		for(int i = 0;i < aggrGroupColumn.length; i++){
			IColumnMeta meta = aggrGroupColumn[i];
			// A drill-node formula column is matched against the qualifier through its base
			// column, so qualifying the base column also fixes its drilled form.
			if ( meta.getDecorateType() == IColumnMeta.ColumnDecorator.FORMULA ){
				IFormula formula =( (ColumnMeta)meta ).getFormula( );
				if( formula instanceof DrillNodeFormula ){
					meta = ((DrillNodeFormula) formula).getBase( );
				}
			}
			if(axisQualifier.containsKey(meta)){
				// When the column itself is the qualifier key, the filter supplies the ecode
				// directly; when only its drill base matched, the qualifier value is re-encoded
				// through a direct-access column built on the drilled column.
				if(meta == aggrGroupColumn[i]){
					base[i] = filter.getAxisQualifierEcode(meta);
				}else{
					Object value = axisQualifier.get(meta);
					IColumn column = ColumnFactory.createDirectAccessColumn(aggrGroupColumn[i]);
					base[i] = column.getValueEcode(value);
				}		
			}else{
				// j fills the free positions in ascending column order.
				dimensionPositionInAggrValueCursor[j++] = i;
			}
		}
	}
	
	/**
	 * Only free positions are overwritten, and qualified positions keep their constructor ecode;
	 * ecodes must be indexed like the aggregation's group columns.
	 */
	public void consumeEcodes(int[] ecodes){
		for(int i = 0;i < dimensionPositionInAggrValueCursor.length; i++){
			base[dimensionPositionInAggrValueCursor[i]] = ecodes[dimensionPositionInAggrValueCursor[i]];
		}
	}
	
	public Object get() throws LinkedDataModelException {
		// base is reused across calls, so each lookup sees the ecodes from the most recent
		// consumeEcodes.
		return valueCursor.get(new EcodeChain(base), aggrName);
	}
}
