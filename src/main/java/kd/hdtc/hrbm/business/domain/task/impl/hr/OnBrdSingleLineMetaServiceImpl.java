/*
 * Supplies the base class with a single-row setup: the ledit suffix, the hom_onbrdsinglerowhcfext
 * parent page, isAddFields true, and one context key string naming both viewEntityNumber and
 * editEntityNumber, separated by a comma.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

public class OnBrdSingleLineMetaServiceImpl extends AbstractOnBrdMetaServiceImpl {

    private static final String PARENT_ENTITY_NUMBER = "hom_onbrdsinglerowhcfext";

    private static final String EDIT = "ledit";

    @Override
    protected String getMetaEntityNumber(String modelEntityNumber) {
        // Cut to 19 characters, keeping the result at most 25 characters.
        modelEntityNumber = modelEntityNumber.length() > 19 ? modelEntityNumber.substring(0, 19) : modelEntityNumber;
        return modelEntityNumber + "_" + EDIT;
    }

    @Override
    protected String getParentFilePage() {
        return PARENT_ENTITY_NUMBER;
    }

    @Override
    protected String getAddContextKey() {
        return "viewEntityNumber,editEntityNumber";
    }

    @Override
    protected boolean isAddFields() {
        return true;
    }
}
