// Stand-in for hbp's relation-fix result bean: what a remote relation-fix service returns, one DataResult per entity and field it changed.
package kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataFixRelationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DataResult> dataResultList = new ArrayList<>();

    public DataFixRelationResult() {
    }

    public DataFixRelationResult(List<DataResult> dataResultList) {
        this.dataResultList = dataResultList;
    }

    public List<DataResult> getDataResultList() {
        return dataResultList;
    }

    public void setDataResultList(List<DataResult> dataResultList) {
        this.dataResultList = dataResultList;
    }
}
