// Stand-in for the host's attachment info: a bos_attachment row as the attachment helper hands it out.
package kd.bos.servicehelper;

import java.io.Serializable;

public class AttachmentDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object attPkId;
    private String formId;
    private String interId;
    private String attKey;
    private String resourcePath;
    private String filename;
    private long size;

    public AttachmentDto() {
    }

    public Object getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(Object attPkId) {
        this.attPkId = attPkId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getInterId() {
        return interId;
    }

    public void setInterId(String interId) {
        this.interId = interId;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    /** The file-service path of the stored file. */
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
