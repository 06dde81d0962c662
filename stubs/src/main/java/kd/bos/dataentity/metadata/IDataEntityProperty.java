// Stand-in for the host's data entity property contract (in-memory host stand-in).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
