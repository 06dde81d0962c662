/*
 * A serializable, cloneable parameter bean for a data-fix task, with plain getters and setters
 * over task, batch, scene, target entity and field, handling, grouping and date values, plus an
 * ordered set of query columns and a list of per-data parameters. clone gives each copy its own
 * query-column set and data list, so adding or removing entries on one leaves the other alone,
 * while the elements, the Date and the LocaleString values stay shared.
 */
package kd.hdtc.hrbm.common.pojo.datafix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据修复任务参数（以JSON保存在任务上）
 */
public class DataFixParam implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long taskId;

    private String batchNumber;

    private Long sceneId;

    private String sceneNumber;

    private String entityNumber;

    private LocaleString entityName;

    private String field;

    private LocaleString fieldName;

    private String handleWay;

    private Long groupId;

    private Long bizSubAreaId;

    private Date fixDate;

    /**
     * LinkedHashSet keeps column insertion order and drops duplicates; it starts empty and the
     * setter never stores null, so callers can add to it directly.
     */
    private Set<String> queryColSet = new LinkedHashSet<>();

    /**
     * Starts empty but, unlike the column set, the setter stores null as given; clone copes with
     * that case.
     */
    private List<DataFixDataParam> dataFixDataParamList = new ArrayList<>();

    @Override
    public DataFixParam clone() {
        try {
            // super.clone copies every field by reference, so the two collections are replaced
            // below to stop the copy sharing them.
            DataFixParam copy = (DataFixParam) super.clone();
            // Relies on queryColSet being non-null, which the initializer and the setter keep.
            copy.queryColSet = new LinkedHashSet<>(queryColSet);
            copy.dataFixDataParamList = dataFixDataParamList == null ? null : new ArrayList<>(dataFixDataParamList);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable; it is rethrown unchecked so clone
            // needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(LocaleString entityName) {
        this.entityName = entityName;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getHandleWay() {
        return handleWay;
    }

    public void setHandleWay(String handleWay) {
        this.handleWay = handleWay;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizSubAreaId() {
        return bizSubAreaId;
    }

    public void setBizSubAreaId(Long bizSubAreaId) {
        this.bizSubAreaId = bizSubAreaId;
    }

    public Date getFixDate() {
        return fixDate;
    }

    public void setFixDate(Date fixDate) {
        this.fixDate = fixDate;
    }

    public Set<String> getQueryColSet() {
        return queryColSet;
    }

    public void setQueryColSet(Set<String> queryColSet) {
        // null becomes an empty ordered set; any other set is kept by reference, not copied.
        this.queryColSet = queryColSet == null ? new LinkedHashSet<>() : queryColSet;
    }

    public List<DataFixDataParam> getDataFixDataParamList() {
        return dataFixDataParamList;
    }

    public void setDataFixDataParamList(List<DataFixDataParam> dataFixDataParamList) {
        // Stored by reference; null is allowed here.
        this.dataFixDataParamList = dataFixDataParamList;
    }
}
