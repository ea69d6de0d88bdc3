/*
 * Combines registered evaluators as a logical AND.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.filter;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

public class FilterEvaluatorComposite implements IFilterEvaluator{

	private List<IFilterEvaluator> filters = new ArrayList<IFilterEvaluator>();
	
	public void register(IFilterEvaluator evaluator){
		filters.add(evaluator);
	}
	public boolean accept() throws LinkedDataModelException {
			// Evaluation stops at the first rejection, so later evaluators are not called; with
			// nothing registered the loop is skipped and every row is accepted.
			for(IFilterEvaluator evaluator : filters){
				if(!evaluator.accept())
					return false;
			}
			return true;
		
	}

}
