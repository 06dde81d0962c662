/*
 * Declares the operations on logic entities. They query them by business object, id, number,
 * template or app id, build and save them, and produce their numbers, indexes and app ids. They
 * also check names for duplicates and merge custom columns into an export header. Lookups that
 * take several ids return either arrays or lists, so callers must match the shape of the method
 * they use. The numbering methods work on plain strings and numbers rather than on loaded
 * entities.
 */
package kd.hdtc.hrbm.business.domain.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * Several ids can be passed at once to the set-based and list-based lookups, which saves querying
 * one id at a time.
 */
public interface ILogicEntityDomainService {

    /**
     * 生成新增实体 F7 控件过滤条件
     *
     * @param bizObjId 业务对象 ID
     * @return List<QFilter>
     */
    List<QFilter> getAddEntityMetadataF7QFilter(Long bizObjId);

    /**
     * 构造逻辑实体
     *
     * @param name           逻辑实体名称
     * @param number         逻辑实体编码
     * @param mainEntityType 逻辑实体对应的主实体类型
     * @param bizObjId       业务对象
     * @return DynamicObject
     */
    DynamicObject structLogicEntityAndRel(String name,
                                          String number,
                                          MainEntityType mainEntityType,
                                          String bizObjId);

    /**
     * 根据业务对象id查询逻辑实体
     *
     * @param bizObjIds 业务对象id
     * @return 逻辑实体
     */
    DynamicObject[] getLogicEntityByBizObjId(Set<Long> bizObjIds);

    /**
     * The id is a primitive long, so unlike the boxed Long parameters elsewhere in this interface,
     * a null business object id cannot be passed here.
     */
    DynamicObject[] getRootLogicEntityByBizObjId(long bizObjId);

    /**
     * 根据业务对象id集合查询所有逻辑实体
     *
     * @param bizObjIds 业务对象ids
     * @return 逻辑实体
     */
    List<DynamicObject> getLogicEntityByBizObjIdSet(Set<Long> bizObjIds);

    /**
     * @param tempId 逻辑实体ID
     * @return 逻辑实体
     */
    DynamicObject getLogicEntityInfoById(Object tempId);

    /**
     * 根据ID批量查询实体信息
     *
     * @param tmplIdList 实体ID
     * @return DynamicObject对象
     */
    DynamicObject[] getLogicEntityInfoByIdList(List<Long> tmplIdList);

    /**
     * @param tempId 逻辑实体ID
     * @return 有效逻辑实体
     */
    DynamicObject getValidLogicEntityInfoById(Object tempId);

    /**
     * @return 逻辑实体
     */
    DynamicObject[] getLogicEntityBySubLogicEntity(Long bizObjId, Long logicEntityId);

    /**
     * @param number 逻辑实体编码
     * @return 逻辑实体
     */
    DynamicObject[] getLogicEntityInfoByNumber(String number);

    /**
     * 保存逻辑实体
     *
     * @param logicEntity 逻辑实体
     */
    void saveLogicEntity(DynamicObject logicEntity);

    /**
     * 生成逻辑实体编码
     *
     * @return 逻辑实体编码
     */
    String getLogicEntityNumber(Long templateId, String name, Long number);

    /**
     * 追加索引
     *
     * @param bizObjId 业务对象ID
     */
    Integer getLogicEntityIndex(Long bizObjId);

    /**
     * 处理自定义字段
     */
    void handleCustomColumn(ExportHeaderWriterFormat finalHeaderSubWriter7VO,
                            Map<String, String> headMap,
                            Map<String, String> customColumnMap);

    /**
     * @param pid      逻辑实体
     * @param name     逻辑实体名称
     * @param bizobjId 业务对象ID
     * @param id       逻辑实体ID
     */
    boolean existsLogicEntityByPidAndName(Long pid, String name, Long bizobjId, Long id);

    /**
     * 获取逻辑实体的应用id
     */
    String getLogicEntityAppId(Long bizObjId, String name, Long number);

    /**
     * 申请最大索引号
     */
    String applyMaxIndex(String tableNum, String numLen, String extNum);

    /**
     * Takes the same tableNum string as applyMaxIndex. The result is a primitive boolean, so it is
     * never null.
     */
    boolean checkNumberIsEnable(String number, String tableNum);

    /**
     * 根据模板ID查找表
     *
     * @param platTableIds 模板ID
     * @return 表结构
     */
    DynamicObject[] getLogicEntityByTemplateId(List<Long> platTableIds);

    /**
     * 根据appId查询
     *
     * @param appIds appId
     * @return 模板
     */
    DynamicObject[] getLogicEntityByAppId(List<Object> appIds);
}
