// Stand-in for hrdbs's base of a generated node, identified by its number.
package kd.hdtc.hrdbs.common.pojo;

public class NodeParam {
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
