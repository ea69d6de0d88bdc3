/*
 * Wraps a formula as a value getter: each get call evaluates the formula held since construction
 * again and returns that result.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;
import com.obvivio.birt.data.linkeddatamodel.api.IValueGetter;

public class FormulaValueGetter implements IValueGetter
{
    private IFormula baseFormula;
    public FormulaValueGetter( IFormula formula )
    {
        baseFormula = formula;
    }
    
    public Object get( ) throws LinkedDataModelException
    {
        return baseFormula.evaluate( );
    }
    
}
