// Stand-in for the host's entity design element (main entity, entry or field).
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> {
    private String id;
    private String key;
    private String parentId;
    private LocaleString name;
    private boolean inherit;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }
}
