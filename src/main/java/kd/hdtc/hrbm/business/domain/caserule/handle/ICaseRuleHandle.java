/*
 * Contract for case rule handles: generateRunParamStr produces the JSON that drives generation,
 * endOperate records the outcome, and callback is an optional hook that does nothing by default.
 * getCaseDataId is shared by all implementations.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.util.JsonUtils;

public interface ICaseRuleHandle {

    /**
     * 生成运行时参数字符串
     * @param caseManageData 案例管理数据，此时不应该为空
     * @return json 字符串参数，入参都在 data 属性中
     */
    String generateRunParamStr(final DynamicObject caseManageData);

    /**
     * 对应外部逻辑内部进行的操作
     * @param extCaseManageDynamicObject 案例管理数据
     * @param runContextMap 数据运行期间上下文，各个业务方自行放入参数，此时入参也不应该为空
     */
    void endOperate(final DynamicObject extCaseManageDynamicObject, final Map<String, Object> runContextMap);

    /**
     * 回调，默认不做任何处理，需要时由实现类重写
     * @param extCaseManageId 扩展案例管理id（hrbm_extcasemanage）
     * @param runContextMap 运行上下文map
     */
    default void callback(long extCaseManageId, final Map<String, Object> runContextMap) {
        return;
    }

    /**
     * 获取 caseManage 中的 caseData id
     */
    default long getCaseDataId(final DynamicObject caseManageData) {
        // caserule holds a JSON string; a null caseManageData or a null caserule throws
        // HRDBSBizException.
        final String caseRule = Optional.ofNullable(caseManageData).map(it -> it.getString("caserule")).orElseThrow(() -> new HRDBSBizException("case rule should not be empty"));
        final Map<String, Object> caseRuleMap = JsonUtils.castType(caseRule, Map.class);
        // primaryKey is read through toString, so both "123" and 123 give 123L. A missing key ends
        // in a NullPointerException.
        return Long.parseLong(caseRuleMap.get("primaryKey").toString());
    }
}
