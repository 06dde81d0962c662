// Stand-in for hrdbs' metadata summary: id, number and name of a form.
package kd.hdtc.hrdbs.business.domain.metadata.impl.bo;

import kd.bos.dataentity.entity.LocaleString;

public class MetadataBo {
    private String id;
    private String number;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
