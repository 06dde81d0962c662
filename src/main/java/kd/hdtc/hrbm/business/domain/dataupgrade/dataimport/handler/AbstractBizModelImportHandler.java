/*
 * Common part of the file handlers: each handler owns one export file and one entity, and hands the
 * file's rows to the chain's handleModelData with that entity's service and its key fields.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kd.hdtc.hrbm.common.constant.dataupgrade.DataUpgradeConstants;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public abstract class AbstractBizModelImportHandler implements IBizModelImportHandler, DataUpgradeConstants {
    private static final String ID = "id";

    private final File file;

    protected AbstractBizModelImportHandler(File file) {
        this.file = file;
    }

    /** 文件名标识，如 HDTC_hrbm_prop */
    protected abstract String modelFileName();

    /** 导入的实体编码 */
    protected abstract String entityCode();

    /** 执行明细上的业务模型类型 */
    protected abstract String bizModelType();

    /** 每行必须有值的业务标识字段 */
    protected String businessKey() {
        return ID;
    }

    /** 查询已有数据所用的字段（主键或编码） */
    protected String uniqueKey() {
        return ID;
    }

    /** 判断数据是否已存在的唯一标识，多个字段用 & 连接 */
    protected String uniqueFilterKey() {
        return ID;
    }

    @Override
    public boolean handle(BizModelImportHandlerChain chain) {
        chain.setFile(file);
        Map<String, Object> param = new HashMap<>(8);
        param.put(PARAM_MODEL_FILE_NAME, modelFileName());
        param.put(PARAM_ENTITY_CODE, entityCode());
        param.put(PARAM_BIZ_MODEL_TYPE, bizModelType());
        param.put(PARAM_BUSINESS_KEY, businessKey());
        param.put(PARAM_UNIQUE_KEY, uniqueKey());
        param.put(PARAM_UNIQUE_FILTER_KEY, uniqueFilterKey());
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService(entityCode());
        return chain.handleModelData(param, entityService);
    }

    public File getFile() {
        return file;
    }
}
