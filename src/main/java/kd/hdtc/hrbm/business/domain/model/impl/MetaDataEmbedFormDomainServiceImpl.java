/*
 * Resolves whether a metadata number and logic entity match a known embedded person form. If they
 * do, it fills a bean with the referenced form and entity numbers plus their metadata ids.
 * Otherwise the bean only carries the embedded flag, set to false.
 */
package kd.hdtc.hrbm.business.domain.model.impl;

import java.util.Collections;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.domain.model.IMetaDataEmbedFormDomainService;
import kd.hdtc.hrbm.business.domain.model.bean.EmbedMetaDataBean;
import kd.hdtc.hrbm.common.enums.PersonEmbedFormEnum;
import kd.hdtc.hrdbs.business.domain.metadata.impl.bo.MetadataBo;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;

public class MetaDataEmbedFormDomainServiceImpl implements IMetaDataEmbedFormDomainService {

    private static final Log LOG = LogFactory.getLog(MetaDataEmbedFormDomainServiceImpl.class);

    @Override
    public EmbedMetaDataBean getEmbedFormMetaDataMap(String metaDataNumber, String logicEntity) {
        EmbedMetaDataBean embedMetaDataBean = new EmbedMetaDataBean();
        // A null result means no enum constant matches this number and logic entity pair, and the
        // helper turns that into a non-embedded bean.
        PersonEmbedFormEnum personEmbedFormEnum = PersonEmbedFormEnum.getEnumByNumber(metaDataNumber, logicEntity);
        return getExtendMetaDataBean(personEmbedFormEnum, embedMetaDataBean);
    }
    


    /**
     * 获取嵌入子表的相关对象信息
     *
     * @param personEmbedFormEnum 当前引用对象
     * @param embedMetaDataBean   相关对象
     * @return 相关对象
     */
    private EmbedMetaDataBean getExtendMetaDataBean(PersonEmbedFormEnum personEmbedFormEnum, EmbedMetaDataBean embedMetaDataBean) {
        // The flag starts false so that a missing enum still returns a usable bean; it becomes
        // true only after all four reference fields are filled.
        embedMetaDataBean.setIsEmbedForm(false);
        if (personEmbedFormEnum != null) {
            Map<String, MetadataBo> refFormMap = MetadataUtils.getMetadataBoByNumberMap(Collections.singleton(personEmbedFormEnum.getRefFormNumber()));
            Map<String, MetadataBo> refEntityMap = MetadataUtils.getMetadataBoByNumberMap(Collections.singleton(personEmbedFormEnum.getRefEntityNumber()));
            // Each lookup is given a single number, so the first key of the returned map is taken
            // as that metadata's id; this assumes the number resolves to at least one entry.
            embedMetaDataBean.setRefFormId(refFormMap.keySet().iterator().next());
            embedMetaDataBean.setRefFormNumber(personEmbedFormEnum.getRefFormNumber());
            embedMetaDataBean.setRefEntityNumber(personEmbedFormEnum.getRefEntityNumber());
            embedMetaDataBean.setRefEntityId(refEntityMap.keySet().iterator().next());
            embedMetaDataBean.setIsEmbedForm(true);
        }
        return embedMetaDataBean;
    }

}
