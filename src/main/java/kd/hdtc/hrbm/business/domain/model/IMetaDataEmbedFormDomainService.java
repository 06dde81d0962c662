/*
 * Declares one lookup that takes the number of the embedding form and the logic entity's entity
 * number and returns an EmbedMetaDataBean describing the embedded form behind that entity.
 */
package kd.hdtc.hrbm.business.domain.model;

import kd.hdtc.hrbm.business.domain.model.bean.EmbedMetaDataBean;

public interface IMetaDataEmbedFormDomainService {
    /**
     * 获取关联实体对应的内嵌单据元数据
     *
     * @param metaDataNumber 内嵌主表单标识
     * @param logicEntity    逻辑实体对应的实体标识
     * @return 内嵌单据元数据，未内嵌时只有 isEmbedForm 为 false
     */
    EmbedMetaDataBean getEmbedFormMetaDataMap(String metaDataNumber, String logicEntity);
}
