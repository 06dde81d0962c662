// Stand-in for hrdbs's list-column settings of a generated field.
package kd.hdtc.hrdbs.common.pojo.metadata;

public class FieldListParam {
    private String fieldListNumber;
    private String fieldListName;
    private boolean schemeFilter;
    private boolean tableHeader;
    private boolean hyperLink;

    public String getFieldListNumber() {
        return fieldListNumber;
    }

    public void setFieldListNumber(String fieldListNumber) {
        this.fieldListNumber = fieldListNumber;
    }

    public String getFieldListName() {
        return fieldListName;
    }

    public void setFieldListName(String fieldListName) {
        this.fieldListName = fieldListName;
    }

    public boolean isSchemeFilter() {
        return schemeFilter;
    }

    public void setSchemeFilter(boolean schemeFilter) {
        this.schemeFilter = schemeFilter;
    }

    public boolean isTableHeader() {
        return tableHeader;
    }

    public void setTableHeader(boolean tableHeader) {
        this.tableHeader = tableHeader;
    }

    public boolean isHyperLink() {
        return hyperLink;
    }

    public void setHyperLink(boolean hyperLink) {
        this.hyperLink = hyperLink;
    }
}
