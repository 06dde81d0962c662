// Stand-in for the host's operation service: runs save, delete and operations registered on a form at run time.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
                throw new IllegalArgumentException("Operation '" + operationKey + "' is not registered on form '" + entityNumber + "'");
        }
        result.setSuccessPkIds(pks);
        return result;
    }
}
