// Stand-in for hbp's relation-fix bean: one entity and field a remote fix touched, with its per-record details.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String field;
    private List<DataDetailResult> dataDetailResultList = new ArrayList<>();

    public DataResult() {
    }

    public DataResult(String entityNumber, String field, List<DataDetailResult> dataDetailResultList) {
        this.entityNumber = entityNumber;
        this.field = field;
        this.dataDetailResultList = dataDetailResultList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<DataDetailResult> getDataDetailResultList() {
        return dataDetailResultList;
    }

    public void setDataDetailResultList(List<DataDetailResult> dataDetailResultList) {
        this.dataDetailResultList = dataDetailResultList;
    }
}
