/*
 * Result of one operation: it starts with success true and an empty data holder, so only a failure
 * has to be set, and the data setter turns null into a new empty holder.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

/**
 * 一次操作的结果：操作编码、是否成功、消息与产生的数据
 */
public class OperateResultBo {

    private String operateNumber;
    private boolean success = true;
    private String message;
    private DataResultBo dataResultBo = new DataResultBo();

    public OperateResultBo() {
    }

    public OperateResultBo(String operateNumber) {
        this.operateNumber = operateNumber;
    }

    public String getOperateNumber() {
        return operateNumber;
    }

    public void setOperateNumber(String operateNumber) {
        this.operateNumber = operateNumber;
    }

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

    /**
     * @return 产生的数据（不为null）
     */
    public DataResultBo getDataResultBo() {
        return dataResultBo;
    }

    public void setDataResultBo(DataResultBo dataResultBo) {
        this.dataResultBo = dataResultBo == null ? new DataResultBo() : dataResultBo;
    }
}
