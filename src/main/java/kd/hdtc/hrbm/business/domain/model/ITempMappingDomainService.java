/*
 * Declares lookups for template mappings. A rule key that generateRuleStr builds from a person type
 * and a multi-line flag finds a mapping by its rule; a page (entity) number with the multi-line
 * flag finds the preset mapping of that page; the rest are keyed by mapping id or by a fragment of
 * the rule text. Callers usually build the rule first and then pass it to one of the rule-based
 * getters.
 */
package kd.hdtc.hrbm.business.domain.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITempMappingDomainService {

    /**
     * 拼接唯一映射关系的映射规则
     *
     * @param personType 映射规则中的人员类型（personType）
     * @param mulLine    映射规则中的是否多行（mulLine）
     * @return 映射规则，形如 personType|mulLine
     */
    String generateRuleStr(String personType, String mulLine);

    /**
     * 根据页面（实体）标识获取预置的映射
     *
     * @param pidNumber 页面实体标识：hcf_candidate、hrpi_person、hrpi_employee、hrpi_depemp
     * @param mulLine   是否多行（只区分 hrpi_person、hrpi_employee 的映射）
     * @return DynamicObject 映射信息，其他标识返回null
     */
    DynamicObject getTempMapping(String pidNumber, boolean mulLine);

    /**
     * 根据映射规则查找
     *
     * @param ruleStr generateRuleStr 拼接的映射规则
     * @return DynamicObject 有效的映射信息，未找到返回null
     */
    DynamicObject getTempMappingByRule(String ruleStr);

    /**
     * Looks up by primary key instead of by rule string or page number, and takes no multi-line
     * flag, unlike getTempMapping.
     */
    DynamicObject getTempMappingById(Long tempMappingId);

    /**
     * 获取基础资料导入业务的模板id
     *
     * @param controlEntity 是否受组织控制的基础资料
     * @return 平台模板id
     */
    String getBaseDataPlatTemplateIdById(boolean controlEntity);

    /**
     * 根据映射id获取对应的平台模板id
     *
     * @param mappingId 映射id
     * @return 平台模板id
     */
    String getPlatTemplateIdByTempMappingId(Long mappingId);

    /**
     * 根据模板映射的人员类型获取人员的分类
     *
     * @param tempMappingId 模板映射id
     * @return 人员分类
     */
    String getPersonClassify(Long tempMappingId);

    /**
     * 根据映射规则获取模板映射
     *
     * @param mappingRule 映射规则（JSON）文本片段，模糊匹配
     * @return 模板映射集合
     */
    DynamicObject[] getTempMappingByMappingRule(String mappingRule);

    /**
     * 根据映射规则获取对应的模板
     *
     * @param mappingRule 映射规则（JSON）文本片段，模糊匹配
     * @return 模板
     */
    List<DynamicObject> getTemplateByMappingRule(String mappingRule);
}
