/*
 * Supplies the shared onboarding metadata base class with an edit-card setup: the entity number
 * with the cedit suffix, the hom_hcfinfo_edit_tpl parent page, the editEntityNumber context key,
 * and isAddFields returning true.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

public class OnBrdMultiCardEditMetaServiceImpl extends AbstractOnBrdMetaServiceImpl {

    private static final String PARENT_ENTITY_NUMBER = "hom_hcfinfo_edit_tpl";

    private static final String EDIT = "cedit";

    @Override
    protected String getMetaEntityNumber(String modelEntityNumber) {
        // Only the first 19 characters are kept before the suffix, so a 25-character model number
        // yields 19 + "_cedit" = 25 characters.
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
