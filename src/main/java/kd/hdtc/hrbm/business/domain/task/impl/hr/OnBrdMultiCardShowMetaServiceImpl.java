/*
 * Supplies the base class with a show-card setup: the entity number with the cshow suffix, the
 * hom_hcfinfo_show_tpl parent page and the showEntityNumber context key, leaving isAddFields as
 * the base defines it.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

public class OnBrdMultiCardShowMetaServiceImpl extends AbstractOnBrdMetaServiceImpl{

    private static final String PARENT_ENTITY_NUMBER = "hom_hcfinfo_show_tpl";

    private static final String SHOW = "cshow";

    @Override
    protected String getMetaEntityNumber(String modelEntityNumber) {
        // Cut to 19 characters, so "abc" gives "abc_cshow" and any result is at most 25
        // characters.
        modelEntityNumber = modelEntityNumber.length() > 19 ? modelEntityNumber.substring(0, 19) : modelEntityNumber;
        return modelEntityNumber + "_" + SHOW;
    }

    @Override
    protected String getParentFilePage() {
        return PARENT_ENTITY_NUMBER;
    }

    @Override
    protected String getAddContextKey() {
        return "showEntityNumber";
    }
}
