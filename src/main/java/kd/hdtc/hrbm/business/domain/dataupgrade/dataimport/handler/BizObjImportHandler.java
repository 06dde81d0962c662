/*
 * Imports the business object export file (FILE_BIZOBJ) into hrbm_bizobj under
 * BIZ_MODEL_TYPE_BIZOBJ, matching existing rows by the inherited id keys.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 业务对象导入（按id匹配）
 */
public class BizObjImportHandler extends AbstractBizModelImportHandler {

    public BizObjImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_BIZOBJ;
    }

    @Override
    protected String entityCode() {
        return "hrbm_bizobj";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_BIZOBJ;
    }
}
