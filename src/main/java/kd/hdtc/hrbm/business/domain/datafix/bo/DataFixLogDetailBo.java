/*
 * Carries one data-fix log detail, recording which scene, batch and task changed which field of
 * which data row, with the value before and after. The nested Builder collects the values, and
 * build() copies them into a new instance. toDynamicObject() then maps them onto a fresh empty log
 * detail entity object with fixed enable and status values and audit info added. That object is
 * ready to save.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFLogDetailEntityService;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * 数据修复日志明细 bo
 *
 */
public class DataFixLogDetailBo {

    /**
     * 数据修复日志明细实体服务
     */
    private final IDFLogDetailEntityService logDetailEntityService =
        ServiceFactory.getService(IDFLogDetailEntityService.class);

    private Long sceneId;

    private String batchNumber;

    private Long taskId;

    private String entityNumber;

    private String fieldKey;

    private String dataId;

    private String dataNumber;

    private Object originalValue;

    private Object value;

    /**
     * Holds the object made by the most recent toDynamicObject call; every call replaces it.
     */
    private DynamicObject dataFixLogDetailDy;

    /**
     * 数据修复日志明细构建器
     *
     */
    public static class Builder {
        private Long sceneId;
        private String batchNumber;
        private Long taskId;
        private String entityNumber;
        private String fieldKey;
        private String dataId;
        private String dataNumber;
        private Object originalValue;
        private Object value;

        public Builder setSceneId(Long sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        public Builder setBatchNumber(String batchNumber) {
            this.batchNumber = batchNumber;
            return this;
        }

        public Builder setTaskId(Long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
            return this;
        }

        public Builder setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
            return this;
        }

        public Builder setDataId(String dataId) {
            this.dataId = dataId;
            return this;
        }

        public Builder setDataNumber(String dataNumber) {
            this.dataNumber = dataNumber;
            return this;
        }

        public Builder setOriginalValue(Object originalValue) {
            this.originalValue = originalValue;
            return this;
        }

        public Builder setValue(Object value) {
            this.value = value;
            return this;
        }

        /**
         * Copies the builder's current values, so one builder can produce several bos. Setter
         * calls made after build() do not reach bos already built, and fields never set stay null.
         */
        public DataFixLogDetailBo build() {
            DataFixLogDetailBo dataFixLogDetailBo = new DataFixLogDetailBo();
            dataFixLogDetailBo.sceneId = this.sceneId;
            dataFixLogDetailBo.batchNumber = this.batchNumber;
            dataFixLogDetailBo.taskId = this.taskId;
            dataFixLogDetailBo.entityNumber = this.entityNumber;
            dataFixLogDetailBo.fieldKey = this.fieldKey;
            dataFixLogDetailBo.dataId = this.dataId;
            dataFixLogDetailBo.dataNumber = this.dataNumber;
            dataFixLogDetailBo.originalValue = this.originalValue;
            dataFixLogDetailBo.value = this.value;
            return dataFixLogDetailBo;
        }
    }

    /**
     * 转换成动态对象
     *
     * @return 动态对象
     */
    public DynamicObject toDynamicObject() {
        // A new empty object is made on every call, so calling twice yields two separate records
        // rather than one updated record.
        dataFixLogDetailDy = logDetailEntityService.generateEmptyDynamicObject();
        dataFixLogDetailDy.set("scene_id", sceneId);
        dataFixLogDetailDy.set("batchnumber", batchNumber);
        dataFixLogDetailDy.set("task_id", taskId);
        // The entity number, not a numeric id, is written into the "entity_id" field.
        dataFixLogDetailDy.set("entity_id", entityNumber);
        dataFixLogDetailDy.set("fieldkey", fieldKey);
        dataFixLogDetailDy.set("dataid", dataId);
        dataFixLogDetailDy.set("datanumber", dataNumber);
        dataFixLogDetailDy.set("originalvalue", originalValue);
        dataFixLogDetailDy.set("value", value);
        // Every detail is written with enable "1" and status "C", whatever the builder held.
        dataFixLogDetailDy.set("enable", "1");
        dataFixLogDetailDy.set("status", "C");
        // Audit info is added after all business fields are set.
        DynamicObjectUtils.addAuditInfo(dataFixLogDetailDy);
        return dataFixLogDetailDy;
    }
}
