// Stand-in for hrdbs's toolbar button of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

public class ButtonParam {
    private String number;
    private String name;
    private String type;
    private String parentNumber;
    private String operationKey;
    private String operationType;
    private String visible;
    private boolean commitValidate;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public boolean isCommitValidate() {
        return commitValidate;
    }

    public void setCommitValidate(boolean commitValidate) {
        this.commitValidate = commitValidate;
    }
}
