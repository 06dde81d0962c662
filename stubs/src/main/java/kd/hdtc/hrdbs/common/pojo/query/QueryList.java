// Stand-in for hrdbs's list of a generated query.
package kd.hdtc.hrdbs.common.pojo.query;

public class QueryList {
    private String listNumber;
    private String listName;
    private String relQueryListNumber;
    private boolean generateSeq;

    public String getListNumber() {
        return listNumber;
    }

    public void setListNumber(String listNumber) {
        this.listNumber = listNumber;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getRelQueryListNumber() {
        return relQueryListNumber;
    }

    public void setRelQueryListNumber(String relQueryListNumber) {
        this.relQueryListNumber = relQueryListNumber;
    }

    public boolean isGenerateSeq() {
        return generateSeq;
    }

    public void setGenerateSeq(boolean generateSeq) {
        this.generateSeq = generateSeq;
    }
}
