package kd.hdtc.hrbm.business.application.service.datafix;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixOriginParam;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

/**
 * 数据修复应用服务
 */
public interface IDataFixApplicationService {

    /**
     * 批量数据修复
     * 校验：
     * 1、选择字段不为空
     * 2、选择数据不为空
     *
     * @param dataFixMServiceBo 保存数据的bo
     * @param beforeSaveFunc 保存前的处理逻辑
     * @return 包含操作结果的数据
     */
    Map<String, Object> batchDataFix(DataFixMServiceBo dataFixMServiceBo, Function<OperationResult, OperationResult> beforeSaveFunc);

    /**
     * 批量编辑数据修复
     *
     * @param dataFixOriginParam 数据修复参数
     */
    void batchUpdate(DataFixOriginParam dataFixOriginParam);

    /**
     * 通用验证
     *
     * @param sceneDy 场景DynamicObject
     * @param updateColSet 更新列
     * @param dynList 修复的数据
     * @param batchNumber 批次号
     * @param operationResult 错误返回
     */
    void commonValidate(DynamicObject sceneDy, Set<String> updateColSet, List<DynamicObject> dynList, String batchNumber, OperationResult operationResult);

    /**
     * 公共业务验证
     *
     * @param sceneDy 场景DynamicObject
     * @param updateColSet 更新列
     * @param dynList 修复的数据
     * @param operationResult 错误返回
     */
    void bizValidate(DynamicObject sceneDy, Set<String> updateColSet, List<DynamicObject> dynList, OperationResult operationResult);
}
