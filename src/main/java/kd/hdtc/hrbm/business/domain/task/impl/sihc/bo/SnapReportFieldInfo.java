/*
 * Plain holder of one snapshot report field: the name it is shown under and the number it is
 * queried by.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc.bo;

/**
 * 快照报表字段：显示名称（分组名.字段名）与查询字段编码
 */
public class SnapReportFieldInfo {

    private String name;
    private String number;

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
}
