// Stand-in for the host's model operator: only its model-type names.
package kd.bos.metadata.model.plugin;

public abstract class AbstractModelOperater {
    public enum OBJECT_TYPE {
        BaseFormModel, BillFormModel, DynamicFormModel
    }
}
