/*
 * Imports the entity relation card export file (FILE_ENTITY_REL_CARD) into hrbm_entityrelcard
 * under BIZ_MODEL_TYPE_ENTITY_REL_CARD, matching existing rows by the inherited id keys.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 实体关系卡片导入（按id匹配）
 */
public class EntityRelCardImportHandler extends AbstractBizModelImportHandler {

    public EntityRelCardImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_ENTITY_REL_CARD;
    }

    @Override
    protected String entityCode() {
        return "hrbm_entityrelcard";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_ENTITY_REL_CARD;
    }
}
