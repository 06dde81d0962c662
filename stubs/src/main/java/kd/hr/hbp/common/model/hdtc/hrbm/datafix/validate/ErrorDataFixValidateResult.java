// Stand-in for hbp's data-fix validation bean: the error messages of one record.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ErrorDataFixValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object pk;
    private List<String> messageList = new ArrayList<>();

    public ErrorDataFixValidateResult() {
    }

    public ErrorDataFixValidateResult(Object pk) {
        this.pk = pk;
    }

    public void addMessage(String message) {
        messageList.add(message);
    }

    public Object getPk() {
        return pk;
    }

    public void setPk(Object pk) {
        this.pk = pk;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }
}
