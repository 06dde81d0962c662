/*
 * Holds one entity of a snapshot report: its name, its number and its snapshot fields, a list that
 * starts empty.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * 快照报表的干部花名册关系实体：名称、编码与快照字段
 */
public class SnapReportEntityInfo {

    private String name;
    private String number;
    private List<SnapReportFieldInfo> snapReportFieldInfoList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return 快照字段（不为null）
     */
    public List<SnapReportFieldInfo> getSnapReportFieldInfoList() {
        return snapReportFieldInfoList;
    }

    public void setSnapReportFieldInfoList(List<SnapReportFieldInfo> snapReportFieldInfoList) {
        // A null argument becomes a fresh empty list, so the getter never returns null. A non-null
        // list is stored as given, not copied.
        this.snapReportFieldInfoList = snapReportFieldInfoList == null ? new ArrayList<>() : snapReportFieldInfoList;
    }
}
