/*
 * Imports the property export file (FILE_PROP) into hrbm_prop under BIZ_MODEL_TYPE_PROP, matching
 * existing rows by the inherited id keys.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 属性导入（按id匹配）
 */
public class PropImportHandler extends AbstractBizModelImportHandler {

    public PropImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_PROP;
    }

    @Override
    protected String entityCode() {
        return "hrbm_prop";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_PROP;
    }
}
