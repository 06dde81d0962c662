/*
 * Declares one lookup that takes a form id and a form number and returns an EmbedMetaDataBean
 * describing the embedded form behind a related entity.
 */
package kd.hdtc.hrbm.business.domain.model;

import kd.hdtc.hrbm.business.domain.model.bean.EmbedMetaDataBean;

public interface IMetaDataEmbedFormDomainService {
    /**
     * 获取关联实体对应的内嵌单据元数据
     *
     * @param formId          formId
     * @param formNumber      formNumber
     * @return 内嵌单据元数据
     */
    EmbedMetaDataBean getEmbedFormMetaDataMap(String formId, String formNumber);
}
