/*
 * Supplies the base class with a view-card setup: the entity number with the cview suffix, the
 * hom_hcfinfo_view_tpl parent page and the viewEntityNumber context key, leaving isAddFields as
 * the base defines it.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

public class OnBrdMultiCardViewMetaServiceImpl extends AbstractOnBrdMetaServiceImpl {

    private static final String PARENT_ENTITY_NUMBER = "hom_hcfinfo_view_tpl";

    private static final String VIEW = "cview";

    @Override
    protected String getMetaEntityNumber(String modelEntityNumber) {
        // Cut to 19 characters, so any result is at most 19 + "_cview" = 25 characters long.
        modelEntityNumber = modelEntityNumber.length() > 19 ? modelEntityNumber.substring(0, 19) : modelEntityNumber;
        return modelEntityNumber + "_" + VIEW;
    }

    @Override
    protected String getParentFilePage() {
        return PARENT_ENTITY_NUMBER;
    }

    @Override
    protected String getAddContextKey() {
        return "viewEntityNumber";
    }
}
