/*
 * Imports the logic entity export file (FILE_LOGIC_ENTITY) into hrbm_logicentity under
 * BIZ_MODEL_TYPE_LOGIC_ENTITY, matching existing rows by the inherited id keys.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 逻辑实体导入（按id匹配；4_1_/4_2_/4_3_ 分阶段由链决定）
 */
public class LogicEntityImportHandler extends AbstractBizModelImportHandler {

    public LogicEntityImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_LOGIC_ENTITY;
    }

    @Override
    protected String entityCode() {
        return "hrbm_logicentity";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_LOGIC_ENTITY;
    }
}
