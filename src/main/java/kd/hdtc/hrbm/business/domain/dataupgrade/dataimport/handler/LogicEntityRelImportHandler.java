/*
 * Imports the logic entity relation export file (FILE_LOGIC_ENTITY_REL) into hrbm_logicentityrel
 * under BIZ_MODEL_TYPE_LOGIC_ENTITY_REL, matching existing rows by the inherited id keys.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 逻辑实体关系导入（按id匹配）
 */
public class LogicEntityRelImportHandler extends AbstractBizModelImportHandler {

    public LogicEntityRelImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_LOGIC_ENTITY_REL;
    }

    @Override
    protected String entityCode() {
        return "hrbm_logicentityrel";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_LOGIC_ENTITY_REL;
    }
}
