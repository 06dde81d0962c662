/*
 * Reads and updates scene records in hrbm_dfsceneinfo. Each record carries its business model, its
 * entity, and dffientryentity rows of field keys with data fix flags and remarks. Lookups fall
 * into two kinds. Most add Q_ENABLE through QFilterBuilder, while queryIdByBM,
 * queryAllByEntityNumber, getInfoById and getInfoByEntityNumber apply only their key condition.
 * updateEnableByEntityNumber relies on queryAllByEntityNumber to find the record it writes back
 * with save.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.QFilterBuilder;

/**
 * description: 场景信息查询服务层
 *
 */
public class DFsceneInfoEntityServiceImpl extends AbstractBaseEntityService implements DFSceneInfoEntityService {

    public DFsceneInfoEntityServiceImpl() {
        super("hrbm_dfsceneinfo");
    }

    /**
     * 字段列表
     */
    private static final String ALL_FIELDS =
            "id, number, name, bizmodel, entity, linkentity, param_cfg,dffientryentity,dffientryentity.fieldkey,dffientryentity.isdatafix,dffientryentity.fieldremark,enable";

    /**
     * 根据业务模型查询场景是否存在
     */
    @Override
    public boolean isExistsByBM(Long bizModel) {
        // Answers through the inherited isExists, so no field list is loaded for the check.
        QFilter qFilter =
                new QFilter("bizmodel", QCP.equals, bizModel);
        qFilter.and(QFilterConstants.Q_ENABLE);
        return isExists(qFilter);
    }

    /**
     * 根据数据表编码查询场景是否存在
     */
    @Override
    public boolean isExistsByEntityNumber(String entityNumber) {
        // Follows the same pattern as isExistsByBM but matches on the referenced entity's number
        // instead of the business model id.
        QFilter qFilter = new QFilter("entity.number", QCP.equals, entityNumber);
        qFilter.and(QFilterConstants.Q_ENABLE);
        return isExists(qFilter);
    }

    /**
     * 根据id查询场景信息
     */
    @Override
    public DynamicObject queryById(Long dfSceneId) {
        // A null id returns null before any filter is built.
        if (dfSceneId == null) {
            return null;
        }
        // 设置过滤条件
        QFilter[] qFilters = new QFilterBuilder(new QFilter("id", QCP.equals, dfSceneId))
                .append(QFilterConstants.Q_ENABLE).build();
        return queryOne(ALL_FIELDS, qFilters);
    }

    /**
     * 根据id列表查询场景信息
     */
    @Override
    public DynamicObject[] queryByIdList(Collection<Long> dfSceneIdList) {
        // A null or empty id collection returns an empty array, so no IN query with zero values is
        // issued.
        if (CollectionUtils.isEmpty(dfSceneIdList)) {
            return new DynamicObject[0];
        }
        // 设置过滤条件
        QFilter[] qFilters = new QFilterBuilder(new QFilter("id", QCP.in, dfSceneIdList))
                .append(QFilterConstants.Q_ENABLE).build();
        return query(ALL_FIELDS, qFilters);
    }

    @Override
    public void updateEnableByEntityNumber(String entityNumber) {
        // Wraps the single number in a list to reuse queryAllByEntityNumber. That method has no
        // enable condition, so records that Q_ENABLE would exclude can be found as well.
        DynamicObject[] dynamicObjects = queryAllByEntityNumber(Collections.singletonList(entityNumber));
        // Only the first matching record is changed. With no match nothing is saved, and any
        // further matches are left untouched.
        if (dynamicObjects.length > 0) {
            // Writes the string "0" into enable and persists just that one object through save.
            dynamicObjects[0].set("enable", "0");
            save(dynamicObjects[0]);
        }
    }

    /**
     * @description 以业务模型-获取场景信息
     * @return DynamicObject[] 场景信息
     */
    @Override
    public DynamicObject[] queryAllByBMIdList(List<Long> bizModelIdList) {
        // 设置过滤条件
        QFilter[] qFilters =
                new QFilterBuilder(new QFilter("bizmodel", QCP.in, bizModelIdList)).append(QFilterConstants.Q_ENABLE)
                        .build();
        // Builds an IN condition over the business model ids plus Q_ENABLE, so one call can return
        // scenes for many models.
        return query(ALL_FIELDS, qFilters);
    }

    @Override
    public DynamicObject queryIdByBM(Long bizModel) {
        // 设置过滤条件
        QFilter[] qFilters = new QFilterBuilder(new QFilter("bizmodel", QCP.equals, bizModel)).build();
        // Uses queryOriginalOne with only the business model condition, so enable is not checked
        // in this lookup.
        return queryOriginalOne(ALL_FIELDS, qFilters);
    }

    /**
     * @description 根据实体标识查询场景信息
     */
    @Override
    public DynamicObject[] queryAllByEntityNumber(List<String> entityNumberList) {
        // 设置过滤条件
        QFilter[] qFilters =
                new QFilterBuilder(
                        new QFilter("entity.number", QCP.in, entityNumberList))
                        .build();
        // No Q_ENABLE is added here, so the result includes records whatever their enable value.
        return query(ALL_FIELDS, qFilters);
    }

    /**
     * @description 根据场景id获取场景
     */
    @Override
    public DynamicObject getInfoById(long sceneId) {
        // QFilter.toArray turns the single id condition into the array that queryOne takes, and
        // enable is not checked.
        return queryOne(ALL_FIELDS, new QFilter("id", QCP.equals, sceneId).toArray());
    }

    /**
     * @description 根据实体编码获取场景
     */
    @Override
    public DynamicObject getInfoByEntityNumber(String entityNumber) {
        // Looks up by the referenced entity's number with no enable condition, and queryOne
        // supplies the single result.
        return queryOne(ALL_FIELDS,
                new QFilter("entity.number", QCP.equals,
                        entityNumber).toArray());
    }
}
