/*
 * Target type for parsing the run parameter JSON in AbstractOtherExtOperateService, which uses
 * only data and replaces a null data with a new MetadataGenParam.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;

/**
 * 运行参数JSON中的元数据生成参数：data 为待生成/扩展的参数，sourceData 为源实体的参数
 * （其余键由 AbstractOperateService.getRunParamStrByKey 读取）
 */
public class RunParamBo {

    private MetadataGenParam data;
    private MetadataGenParam sourceData;

    public MetadataGenParam getData() {
        return data;
    }

    public void setData(MetadataGenParam data) {
        this.data = data;
    }

    public MetadataGenParam getSourceData() {
        return sourceData;
    }

    public void setSourceData(MetadataGenParam sourceData) {
        this.sourceData = sourceData;
    }
}
