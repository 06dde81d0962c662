/*
 * Reads rows of hrbm_logicentityrel, which link a logic entity to metadata number, metadata name
 * and table fields. Rows are fetched by their own id or by a list of logic entity ids, and neither
 * lookup adds an enable condition.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.LogicEntityRelService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.QFilterBuilder;

/**
 * description: 数据表与元数据关系查询服务层
 *
 */
public class LogicEntityRelServiceImpl extends AbstractBaseEntityService implements LogicEntityRelService, ILogicEntityRelEntityService {

    public LogicEntityRelServiceImpl() {
        super("hrbm_logicentityrel");
    }

    private static final String ALL_FIELDS = "id, metadatanum, metadataname, table, logicentity,tablename";

    /**
     * Every field of the row, audit fields included, so a row read here can be changed and saved.
     */
    private static final String EDIT_FIELDS = ALL_FIELDS + ",creator,createtime,modifier,modifytime";

    @Override
    public DynamicObject queryById(Long id) {
        // Builds the filter through QFilterBuilder with a single condition and reads the row with
        // queryOriginalOne, not queryOne.
        QFilter[] qFilters = new QFilterBuilder(new QFilter("id", QCP.equals, id)).build();
        return queryOriginalOne(ALL_FIELDS, qFilters);
    }

    /**
     * Matches on the logicentity.id path with IN, so one call returns the relation rows for many
     * logic entities at once.
     */
    @Override
    public DynamicObject[] queryByLogicEntityIds(List<Long> logicEntityIds) {
        // 设置过滤条件
        QFilter[] qFilters =
                new QFilterBuilder(
                        new QFilter("logicentity.id", QCP.in,
                                logicEntityIds)).build();
        return query(ALL_FIELDS, qFilters);
    }

    @Override
    public DynamicObject[] queryLogicEntityRelByLogicEntityId(long logicEntityId) {
        return query(EDIT_FIELDS, new QFilter("logicentity", QCP.equals, logicEntityId).toArray(), "id asc");
    }
}
