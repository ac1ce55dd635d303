/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): expression variables read from a RowDataModel (none when the
 * model is null).
 */
package kd.bos.entity.formula;

public class BOSExpressionContext implements ExpressionContext {

    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    @Override
    public Boolean tryGetValue(String varName, OutValue<Object> outValue) {
        if (rowDataModel == null) {
            return Boolean.FALSE;
        }
        outValue.set(rowDataModel.getValue(varName));
        return Boolean.TRUE;
    }
}
