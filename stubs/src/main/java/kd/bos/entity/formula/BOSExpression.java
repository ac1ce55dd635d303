/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a parsed expression text with its variables and functions
 * (grammar in kd.bos.formula.FormulaEngine).
 */
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expr;

    private final FormulaEngine.Formula formula;

    public BOSExpression(String expr) {
        this.expr = expr;
        this.formula = FormulaEngine.parse(expr);
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return formula.getVars();
    }

    public Set<String> getFuncs() {
        return formula.getFuncs();
    }

    @Override
    public String toString() {
        return expr;
    }
}
