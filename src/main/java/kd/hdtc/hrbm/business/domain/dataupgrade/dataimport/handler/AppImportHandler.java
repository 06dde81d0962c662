/*
 * Imports the app export file (FILE_APP) into hrbm_app under BIZ_MODEL_TYPE_APP, keeping the
 * inherited id as business, unique and filter key.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 应用导入（按id匹配）
 */
public class AppImportHandler extends AbstractBizModelImportHandler {

    public AppImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_APP;
    }

    @Override
    protected String entityCode() {
        return "hrbm_app";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_APP;
    }
}
