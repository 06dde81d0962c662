// Stand-in for the host's operation service: runs save, delete and operations registered on a form at run time (condition validations per record).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil;

/**
 * Save and delete go straight to the in-memory store, and the OperateOption argument is ignored.
 * The platform service, by contrast, also runs the form's operation plugins and validators. Any
 * other operation key runs only the enabled condition expressions of an operation registered on
 * the form, and only for the donothing type.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        switch (operationKey) {
            case "save":
                for (DynamicObject obj : dataEntities) {
                    pks.add(BusinessDataServiceHelper.save(obj));
                }
                break;
            case "delete":
                for (DynamicObject obj : dataEntities) {
                    pks.add(obj.getPkValue());
                }
                BusinessDataServiceHelper.delete(entityNumber, pks.toArray());
                break;
            default:
                return executeRegistered(operationKey, entityNumber, dataEntities);
        }
        result.setSuccessPkIds(pks);
        return result;
    }

    /** Runs an operation registered on the form at run time: its enabled condition validations per record. */
    private static OperationResult executeRegistered(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        JSONObject operation = DataFixFormPageDealUtil.getOperations(entityNumber).get(operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("Operation '" + operationKey + "' is not registered on form '" + entityNumber + "'");
        }
        if (!"donothing".equals(operation.getString("type"))) {
            throw new IllegalArgumentException("Operation type '" + operation.getString("type") + "' is not supported by the stand-in");
        }
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            pks.add(obj.getPkValue());
        }
        result.setSuccessPkIds(pks);
        JSONArray validations = operation.getJSONArray("validations");
        for (int i = 0; validations != null && i < validations.size(); i++) {
            JSONObject validation = validations.getJSONObject(i);
            if (!validation.getBooleanValue("enabled")) {
                continue;
            }
            BOSExpression expression = new BOSExpression(validation.getString("expression"));
            for (DynamicObject obj : dataEntities) {
                if (!expression.test(obj)) {
                    OperateErrorInfo error = new OperateErrorInfo(validation.getString("id"), ErrorLevel.Error, obj.getPkValue());
                    error.setMessage(validation.getString("message"));
                    result.addErrorInfo(error);
                    result.setSuccess(false);
                }
            }
        }
        return result;
    }
}
