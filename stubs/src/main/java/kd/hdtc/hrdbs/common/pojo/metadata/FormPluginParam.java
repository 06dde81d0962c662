// Stand-in for hrdbs's form or list plugin of a metadata generation parameter.
package kd.hdtc.hrdbs.common.pojo.metadata;

public class FormPluginParam {
    private String className;
    private String description;
    private Boolean enable;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
