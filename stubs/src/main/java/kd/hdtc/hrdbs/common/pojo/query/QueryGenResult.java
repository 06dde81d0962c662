// Stand-in for hrdbs's result of a query generation: the extension query, or the failure.
package kd.hdtc.hrdbs.common.pojo.query;

public class QueryGenResult {
    private boolean success;
    private String extQueryId;
    private String extQueryNumber;
    private Throwable throwable;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getExtQueryId() {
        return extQueryId;
    }

    public void setExtQueryId(String extQueryId) {
        this.extQueryId = extQueryId;
    }

    public String getExtQueryNumber() {
        return extQueryNumber;
    }

    public void setExtQueryNumber(String extQueryNumber) {
        this.extQueryNumber = extQueryNumber;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
