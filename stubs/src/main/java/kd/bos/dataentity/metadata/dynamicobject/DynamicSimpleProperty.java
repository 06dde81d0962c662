// Stand-in for the host's simple (scalar) dynamic property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> type) {
        super(name);
        this.propertyType = type;
    }
}
