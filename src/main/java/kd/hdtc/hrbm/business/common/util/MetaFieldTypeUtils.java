/*
 * Runs the platform "save" operation on a batch of records and turns a failed result into an
 * HDTCBizException, first marking the optional OperateResultBo as failed with the same message.
 * The entity number comes from the first record, so every record in the array is expected to
 * belong to that one entity.
 */
package kd.hdtc.hrbm.business.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 扩展案例操作写数据的工具
 */
public final class MetaFieldTypeUtils {

    private MetaFieldTypeUtils() {
    }

    /**
     * 通过保存操作保存同一实体的数据
     * 失败时把错误消息记入操作结果（标为失败）并抛出异常
     *
     * @param dys             数据
     * @param operateResultBo 操作结果
     * @return 保存成功的数据id
     */
    public static List<Object> save(DynamicObject[] dys, OperateResultBo operateResultBo) {
        // Null or empty input returns an empty list and never calls the save operation.
        if (dys == null || dys.length == 0) {
            return new ArrayList<>(0);
        }
        String entityNumber = dys[0].getDataEntityType().getName();
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, dys, option);
        if (!result.isSuccess()) {
            // Builds the failure message from the error and validation infos, skipping empty ones
            // and joining the rest with ";", so two errors "a" and "b" give "a;b".
            String message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .filter(msg -> !StringUtils.isEmpty(msg)).collect(Collectors.joining(";"));
            // With no usable info message, the result's own message is used, and failing that a
            // text such as "save hrbm_prop failed".
            if (StringUtils.isEmpty(message)) {
                message = StringUtils.isEmpty(result.getMessage()) ? "save " + entityNumber + " failed" : result.getMessage();
            }
            // The result object is updated before the throw, so a caller that catches the
            // exception still finds the failure recorded on it.
            if (operateResultBo != null) {
                operateResultBo.setSuccess(false);
                operateResultBo.setMessage(message);
            }
            throw new HDTCBizException(message);
        }
        // Ids of the saved rows are copied into a new list owned by the caller.
        return new ArrayList<>(result.getSuccessPkIds());
    }
}
