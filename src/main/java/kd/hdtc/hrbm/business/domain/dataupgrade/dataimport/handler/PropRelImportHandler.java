/*
 * Imports the property relation export file (FILE_PROP_REL) into hrbm_proprel under
 * BIZ_MODEL_TYPE_PROP_REL, keyed on the source property rather than id.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 属性关系导入（按源属性与目标属性匹配，保留库中id）
 */
public class PropRelImportHandler extends AbstractBizModelImportHandler {

    public PropRelImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_PROP_REL;
    }

    @Override
    protected String entityCode() {
        return "hrbm_proprel";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_PROP_REL;
    }

    @Override
    protected String businessKey() {
        return "sourceprop";
    }

    @Override
    protected String uniqueKey() {
        return "sourceprop";
    }

    /**
     * The two fields joined by "&" mean a row counts as existing only when both sourceprop and
     * targetprop match, while the lookup itself uses sourceprop alone.
     */
    @Override
    protected String uniqueFilterKey() {
        return "sourceprop&targetprop";
    }
}
