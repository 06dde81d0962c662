/*
 * Supplies the base class with an edit-table setup: the entity number with the tedit suffix, the
 * hom_onbrdtable_edittpl parent page, the editEntityNumber context key, and isAddFields returning
 * true.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

public class OnBrdMultiTableEditMetaServiceImpl extends AbstractOnBrdMetaServiceImpl {

    private static final String PARENT_ENTITY_NUMBER = "hom_onbrdtable_edittpl";

    private static final String EDIT = "tedit";

    @Override
    protected String getMetaEntityNumber(String modelEntityNumber) {
        // Only the first 19 characters are kept before the suffix, so a 30-character model number
        // yields 19 + "_tedit" = 25 characters.
        modelEntityNumber = modelEntityNumber.length() > 19 ? modelEntityNumber.substring(0, 19) : modelEntityNumber;
        return modelEntityNumber + "_" + EDIT;
    }

    @Override
    protected String getParentFilePage() {
        return PARENT_ENTITY_NUMBER;
    }

    @Override
    protected String getAddContextKey() {
        return "editEntityNumber";
    }

    @Override
    protected boolean isAddFields() {
        return true;
    }
}
