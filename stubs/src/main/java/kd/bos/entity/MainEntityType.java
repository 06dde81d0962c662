// Stand-in for the host's main entity type: fields, entries, app and inherit path from the schema file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String inheritPath;
    private String extendName;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /** Every field of the header and of the entries, by key (entry collections themselves left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collectFields(this, all);
        return all;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((EntryProp) p).getItemType(), all);
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** This type and every entry type, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType) ((EntryProp) p).getItemType());
            }
        }
        return all;
    }

    /**
     * A copy of this type holding only the named properties (plus id). An entry named with
     * sub-fields ("entry.field") keeps only those sub-fields; an entry named alone keeps all.
     */
    public MainEntityType subType(Set<String> selected) {
        MainEntityType sub = new MainEntityType(name);
        sub.alias = alias;
        sub.displayName = displayName;
        sub.appId = appId;
        sub.inheritPath = inheritPath;
        sub.extendName = extendName;
        for (IDataEntityProperty p : getProperties()) {
            String key = p.getName().toLowerCase();
            boolean whole = "id".equals(key) || selected.contains(key);
            boolean partial = selected.stream().anyMatch(s -> s.startsWith(key + "."));
            if (!whole && !partial) {
                continue;
            }
            DynamicProperty copy = ((DynamicProperty) p).copy();
            if (p instanceof EntryProp && !whole) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                EntryType subItem = new EntryType(item.getName());
                subItem.setAlias(item.getAlias());
                for (IDataEntityProperty itemProp : item.getProperties()) {
                    String itemKey = itemProp.getName().toLowerCase();
                    if ("id".equals(itemKey) || "seq".equals(itemKey) || selected.contains(key + "." + itemKey)
                            || selected.stream().anyMatch(s -> s.startsWith(key + "." + itemKey + "."))) {
                        subItem.registerProperty(((DynamicProperty) itemProp).copy());
                    }
                }
                subItem.setParent(sub);
                ((DynamicCollectionProperty) copy).setItemType(subItem);
            }
            sub.registerProperty(copy);
        }
        return sub;
    }
}
