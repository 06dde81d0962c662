// Stand-in for the host's operation result: success pks and per-record errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : new ArrayList<>(successPkIds);
    }

    /** Records an error and takes its record's pk off the success list. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
        Object pk = errorInfo.getPkValue();
        if (pk != null) {
            successPkIds.removeIf(s -> String.valueOf(s).equals(String.valueOf(pk)));
        }
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    /** The validation results: the errors recorded on this result. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return new kd.bos.entity.validate.ValidateResultCollection(allErrorInfo);
    }
}
