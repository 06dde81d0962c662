// Stand-in for hbp's record helpers: copies the values a record holds onto another record.
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /**
     * Copies every value the source holds onto the target, except the properties named in
     * ignoreKeys (case-insensitive) and those the target's type lacks. Values the source does not
     * hold leave the target's value as it is. Entry rows move over as they are; localised text is
     * copied, not shared.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        if (source == null || target == null) {
            return;
        }
        Map<String, Object> held = source.heldValues();
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (isIgnored(name, ignoreKeys) || !held.containsKey(name.toLowerCase()) || !target.containsProperty(name)) {
                continue;
            }
            Object value = held.get(name.toLowerCase());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                if (rows != value) {
                    rows.clear();
                    rows.addAll((DynamicObjectCollection) value);
                }
                continue;
            }
            if (value instanceof LocaleString) {
                value = LocaleString.fromMap((LocaleString) value);
            }
            target.set(name, value);
        }
    }

    private static boolean isIgnored(String name, Set<String> ignoreKeys) {
        if (ignoreKeys == null) {
            return false;
        }
        for (String key : ignoreKeys) {
            if (name.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }
}
