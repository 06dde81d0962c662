// Stand-in for hbp's data-fix validation result bean: a whole-run failure message, or per-record error messages keyed by pk.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * success stays true unless {@link #setErrorResult(String)} marks the whole run as failed; per-record
 * errors added with {@link #addErrorInfo(Object, String)} leave it unchanged.
 */
public class DataFixValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String errorMsg;
    private Map<Object, ErrorDataFixValidateResult> errorInfo = new LinkedHashMap<>();

    public DataFixValidateResult() {
    }

    /** Marks the whole validation as failed with the given message. */
    public void setErrorResult(String errorMsg) {
        this.success = false;
        this.errorMsg = errorMsg;
    }

    /** Adds one message for the record with the given pk; messages of one pk are kept in order. */
    public void addErrorInfo(Object pk, String message) {
        errorInfo.computeIfAbsent(pk, ErrorDataFixValidateResult::new).addMessage(message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Object, ErrorDataFixValidateResult> getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(Map<Object, ErrorDataFixValidateResult> errorInfo) {
        this.errorInfo = errorInfo;
    }
}
