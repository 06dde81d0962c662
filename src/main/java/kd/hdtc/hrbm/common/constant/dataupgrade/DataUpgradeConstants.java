/*
 * Names and codes of the business-model data upgrade: the execution and failure record entities,
 * the detail statuses of an imported file, the file-name markers of the export files and the
 * business model types written on the execution record's details.
 */
package kd.hdtc.hrbm.common.constant.dataupgrade;

/**
 * 数据升级常量
 */
public interface DataUpgradeConstants {

    /** 数据升级执行记录（明细在 entryentity） */
    String ENTITY_DATA_EXEC_RECORD = "hrbm_dataexecrecord";

    /** 数据升级失败记录 */
    String ENTITY_DATA_FAIL_RECORD = "hrbm_datafailrecord";

    /** 明细状态：成功 */
    String DETAIL_STATUS_SUCCESS = "1";

    /** 明细状态：失败 */
    String DETAIL_STATUS_FAIL = "2";

    /** 明细状态：待执行 */
    String DETAIL_STATUS_WAIT = "3";

    /** handleModelData 参数键 */
    String PARAM_MODEL_FILE_NAME = "modelFileName";

    String PARAM_ENTITY_CODE = "entityCode";

    String PARAM_BIZ_MODEL_TYPE = "bizModelType";

    String PARAM_BUSINESS_KEY = "businessKey";

    String PARAM_UNIQUE_KEY = "uniqueKey";

    String PARAM_UNIQUE_FILTER_KEY = "uniqueFilterKey";

    /** 导出文件名标识 */
    String FILE_CLOUD = "HDTC_hrbm_cloud";

    String FILE_APP = "HDTC_hrbm_app";

    String FILE_BIZOBJ = "HDTC_hrbm_bizobj";

    String FILE_LOGIC_ENTITY = "HDTC_hrbm_logicentity";

    String FILE_LOGIC_ENTITY_REL = "HDTC_hrbm_logicentityrel";

    String FILE_ENTITY_CARD_ENTRY = "HDTC_hrbm_entitycardentry";

    String FILE_ENTITY_REL_CARD = "HDTC_hrbm_entityrelcard";

    String FILE_PROP = "HDTC_hrbm_prop";

    String FILE_PROP_REL = "HDTC_hrbm_proprel";

    /** 业务模型类型（执行明细 bizmodeltype） */
    String BIZ_MODEL_TYPE_CLOUD = "cloud";

    String BIZ_MODEL_TYPE_APP = "app";

    String BIZ_MODEL_TYPE_BIZOBJ = "bizobj";

    String BIZ_MODEL_TYPE_LOGIC_ENTITY = "logicentity";

    String BIZ_MODEL_TYPE_LOGIC_ENTITY_REL = "logicentityrel";

    String BIZ_MODEL_TYPE_ENTITY_CARD_ENTRY = "entitycardentry";

    String BIZ_MODEL_TYPE_ENTITY_REL_CARD = "entityrelcard";

    String BIZ_MODEL_TYPE_PROP = "prop";

    String BIZ_MODEL_TYPE_PROP_REL = "proprel";
}
