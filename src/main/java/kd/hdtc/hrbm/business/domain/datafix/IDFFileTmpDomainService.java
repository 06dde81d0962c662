package kd.hdtc.hrbm.business.domain.datafix;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据修复文件临时服务-接口
 */
public interface IDFFileTmpDomainService {

    /**
     * 根据场景ID和批次号和文件url写入临时表数据
     *
     * @param sceneId      场景id
     * @param batchNumber  批次号
     * @param fileUrl      文件url
     */
    void uploadFileBySceneIdAndBatchNumber(long sceneId, String batchNumber, String fileUrl);

    /**
     * 根据批次号获取文件信息
     *
     * @param batchNumber 批次号
     * @return 文件信息
     */
    DynamicObject getFileInfoByByBatchNumber(String batchNumber);

    /**
     * 根据批次号获取文件地址
     *
     * @param batchNumber 批次号
     * @return 文件url
     */
    String getFileUrlByByBatchNumber(String batchNumber);
}
