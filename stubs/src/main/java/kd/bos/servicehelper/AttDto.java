// Stand-in for the host's attachment binding item: one stored file to bind to a record's attachment panel.
package kd.bos.servicehelper;

import java.io.Serializable;

public class AttDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private String attKey;
    private long size;
    private String entryPkId;
    private String name;

    public AttDto() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(String entryPkId) {
        this.entryPkId = entryPkId;
    }

    /** The display name; when unset the binding takes the last segment of the path. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
