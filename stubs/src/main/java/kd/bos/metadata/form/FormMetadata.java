// Stand-in for the host's form design metadata: entity id, app, model type and layout elements.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private String entityId;
    private String bizappNumber;
    private String modelType;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBizappNumber() {
        return bizappNumber;
    }

    public void setBizappNumber(String bizappNumber) {
        this.bizappNumber = bizappNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
