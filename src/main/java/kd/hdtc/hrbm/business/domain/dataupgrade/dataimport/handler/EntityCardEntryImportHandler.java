/*
 * Imports the entity card entry export file (FILE_ENTITY_CARD_ENTRY) into hrbm_entitycardentry
 * under BIZ_MODEL_TYPE_ENTITY_CARD_ENTRY, matching existing rows by the inherited id keys.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;

/**
 * 实体卡片导入（按id匹配）
 */
public class EntityCardEntryImportHandler extends AbstractBizModelImportHandler {

    public EntityCardEntryImportHandler(File file) {
        super(file);
    }

    @Override
    protected String modelFileName() {
        return FILE_ENTITY_CARD_ENTRY;
    }

    @Override
    protected String entityCode() {
        return "hrbm_entitycardentry";
    }

    @Override
    protected String bizModelType() {
        return BIZ_MODEL_TYPE_ENTITY_CARD_ENTRY;
    }
}
