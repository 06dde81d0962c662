package kd.hdtc.hrbm.business.domain.task.impl;

/**
 * @description 主要应用于多子单据体单据的元数据生成服务
 */
public class StandMgmtMultiLineCardMetadataNewServiceImpl extends StandMgmtSingleLineCardMetadataNewServiceImpl {

}
