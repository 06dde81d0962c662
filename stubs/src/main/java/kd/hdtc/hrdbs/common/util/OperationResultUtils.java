// Stand-in for hrdbs's operation-result helpers: per-record error messages keyed by pk.
package kd.hdtc.hrdbs.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtils {
    private OperationResultUtils() {
    }

    /**
     * Error messages of the result keyed by the pk of their record (messages of one record joined
     * by ";"); a failed result without per-record errors gives its message under the key "".
     * A successful result gives an empty map.
     */
    public static Map<String, String> paraseOpResult(OperationResult result) {
        Map<String, String> map = new HashMap<>(16);
        if (result == null) {
            return map;
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String key = info.getPkValue() == null ? "" : String.valueOf(info.getPkValue());
            map.merge(key, String.valueOf(info.getMessage()), (a, b) -> a + ";" + b);
        }
        if (!result.isSuccess() && map.isEmpty()) {
            map.put("", result.getMessage() == null ? "" : result.getMessage());
        }
        return map;
    }
}
