/*
 * Runs a salary-module operation task: doOperate passes the run parameters to the subclass's
 * doBizOperate, then reads the returned map's success flag, message and data.presetDataMap. Each
 * presetDataMap entry becomes a PresetDataResultBo in the shared operate result. A false success
 * flag turns the message into an HDTCBizException. Helpers build a simple RPC parameter map or an
 * empty success result for subclasses.
 */
package kd.hdtc.hrbm.business.domain.task.impl.swc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.PresetDataResultBo;
import kd.hdtc.hrbm.common.constant.swc.SWCBaseConstants;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

import org.apache.commons.collections.MapUtils;

public abstract class AbstractSwcOperateService extends AbstractOperateService implements SWCBaseConstants {

    @Override
    protected void doOperate() {
        Map<String, Object> result = doBizOperate(getRunParamMap());
        if (result == null) {
            throw new HDTCBizException("No response from the salary service");
        }
        // A missing success key counts as success, so a result map without the flag is still read
        // for preset data.
        if (MapUtils.getBooleanValue(result, "success", true)) {
            Map<String, Object> dataMap = (Map<String, Object>) result.get("data");
            Map<String, Object> presetDataMap = dataMap == null ? null : (Map<String, Object>) dataMap.get("presetDataMap");
            // Absent data or absent presetDataMap ends the task with nothing recorded.
            if (presetDataMap == null) {
                return;
            }
            for (Map.Entry<String, Object> presetData : presetDataMap.entrySet()) {
                getOperateResultBo().getDataResultBo().addPresetDataResultBo(new PresetDataResultBo(presetData.getKey(), (List) presetData.getValue()));
            }
        } else {
            throw new HDTCBizException(String.valueOf(result.get("message")));
        }
    }

    protected abstract Map<String, Object> doBizOperate(Map<String, Object> runParamMap);

    /**
     * 简单组装rpc参数：取运行参数中的业务实体编码及data中的字段参数列表，
     * 若运行参数中没有data，则返回空的成功结果。
     *
     * @param runParamMap run参数
     * @return rpc参数
     */
    protected Map<String, Object> simplePackageRpcParam(Map<String, Object> runParamMap) {
        // The returned map doubles as an early-exit marker: only the empty result carries
        // success=true, and subclasses check that flag to skip the remote call.
        Map<String, Object> data = (Map<String, Object>) runParamMap.get("data");
        if (data == null) {
            return emptySuccessResult();
        }
        Map<String, Object> rpcParams = new HashMap<>(8);
        rpcParams.put("bizEntityNumber", runParamMap.get("bizEntityNumber"));
        rpcParams.put("data", data.get("fieldParamList"));
        return rpcParams;
    }

    /**
     * Its data is an empty map, so doOperate finds no presetDataMap and records nothing.
     */
    protected Map<String, Object> emptySuccessResult() {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", true);
        result.put("data", new HashMap<>(0));
        return result;
    }

}
