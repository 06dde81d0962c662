/*
 * Declares lookups for template mappings. Most are keyed by a mapping rule string that
 * generateRuleStr builds from a business entity number and a template number. The rest are keyed
 * by mapping id or person id. Several methods take an unsubstitute flag, which selects the variant
 * of the result. Callers usually build the rule first and then pass it to one of the rule-based
 * getters.
 */
package kd.hdtc.hrbm.business.domain.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITempMappingDomainService {

    /**
     * 拼接唯一映射关系的映射规则
     *
     * @param bizEntityNumber 业务实体编号
     * @param templateNumber  模板编号
     * @return 映射规则
     */
    String generateRuleStr(String bizEntityNumber, String templateNumber);

    /**
     * 根据映射规则获取有效的映射
     *
     * @param mappingRule  映射规则
     * @param unsubstitute 取替代
     * @return DynamicObject 映射信息
     */
    DynamicObject getTempMapping(String mappingRule, boolean unsubstitute);

    /**
     * 根据映射规则查找
     *
     * @param mappingRule 映射规则
     * @return DynamicObject 映射信息
     */
    DynamicObject getTempMappingByRule(String mappingRule);

    /**
     * Looks up by primary key instead of by rule string, and takes no unsubstitute flag, unlike
     * getTempMapping.
     */
    DynamicObject getTempMappingById(Long tempMappingId);

    /**
     * 获取基础资料导入业务的模板id
     *
     * @param unsubstitute 取替代
     * @return 平台模板id
     */
    String getBaseDataPlatTemplateIdById(boolean unsubstitute);

    /**
     * 根据映射id获取对应的平台模板id
     *
     * @param mappingId 映射id
     * @return 平台模板id
     */
    String getPlatTemplateIdByTempMappingId(Long mappingId);

    /**
     * 获取人员的分类
     *
     * @param person 人员
     * @return 人员分类
     */
    String getPersonClassify(Long person);

    /**
     * 根据映射规则获取模板映射
     *
     * @param mappingRule 映射规则
     * @return 模板映射集合
     */
    DynamicObject[] getTempMappingByMappingRule(String mappingRule);

    /**
     * 根据映射规则获取对应的模板
     *
     * @param mappingRule 映射规则
     * @return 模板
     */
    List<DynamicObject> getTemplateByMappingRule(String mappingRule);
}
