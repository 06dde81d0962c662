/*
 * Supplies the extra parameters for electronic archive logic entities and otherwise behaves as
 * PersonFileCaseRuleNewHandle. It asks the embed form service whether the fixed reform entity
 * embeds a form for the given model entity, then copies the answer into a map.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.IMetaDataEmbedFormDomainService;
import kd.hdtc.hrbm.business.domain.model.bean.EmbedMetaDataBean;

/**
 * 电子档案逻辑实体 Handle
 */
public class ErManFileCaseRuleHandle extends PersonFileCaseRuleNewHandle {

    private final IMetaDataEmbedFormDomainService embedFormDomainService
            = ServiceFactory.getService(IMetaDataEmbedFormDomainService.class);

    /**
     * 电子档案改造单（标准良方）主实体标识
     */
    private static final String ERMAN_ENTITY_NUMBER = "hspm_ermanfilereform";

    /**
     * 判断是否内嵌
     */
    private static final String IS_EMBED_FORM = "isEmbedForm";

    /**
     * 内嵌良方表单标识
     */
    private static final String REF_FORM_NUMBER = "refFormNumber";

    /**
     * 内嵌良方表单ID
     */
    private static final String REF_FORM_ID = "refFormId";

    /**
     * 内嵌良方表单对应实体id
     */
    private static final String REF_ENTITY_ID = "refEntityId";

    /**
     * 内嵌良方表单对应实体标识
     */
    private static final String REF_ENTITY_NUMBER = "refEntityNumber";

    @Override
    protected Map<String, Object> getOtherParamMap(DynamicObject bizModelDy, String modelEntityNumber) {
        Map<String, Object> otherParamMap = Maps.newHashMapWithExpectedSize(16);
        EmbedMetaDataBean embedMetaDataBean = embedFormDomainService
                .getEmbedFormMetaDataMap(ERMAN_ENTITY_NUMBER, modelEntityNumber);
        otherParamMap.put(IS_EMBED_FORM, embedMetaDataBean.getIsEmbedForm());
        if (embedMetaDataBean.getIsEmbedForm()) {
            otherParamMap.put(REF_ENTITY_ID, embedMetaDataBean.getRefEntityId());
            otherParamMap.put(REF_FORM_ID, embedMetaDataBean.getRefFormId());
            otherParamMap.put(REF_ENTITY_NUMBER, embedMetaDataBean.getRefEntityNumber());
            otherParamMap.put(REF_FORM_NUMBER, embedMetaDataBean.getRefFormNumber());
        }
        return otherParamMap;
    }

}
