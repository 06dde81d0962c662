// Stand-in for hrdbs' JSON helpers, on fastjson; records are written as maps of their held values.
package kd.hdtc.hrdbs.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class JsonUtils {
    private JsonUtils() {
    }

    public static String toStr(Object o) {
        return JSON.toJSONString(toPlain(o));
    }

    public static <T> T castType(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    /**
     * Parses a JSON array into a list of the element type (e.g. cast(text, List.class, Map.class));
     * blank or malformed text fails with an IOException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> collectionType, Class<?> elementType) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            throw new IOException("No content to map due to end-of-input");
        }
        try {
            Collection<Object> result = collectionType.isInterface() || java.lang.reflect.Modifier.isAbstract(collectionType.getModifiers())
                    ? new ArrayList<>() : (Collection<Object>) collectionType.getDeclaredConstructor().newInstance();
            result.addAll(JSON.parseArray(json, elementType));
            return (T) result;
        } catch (RuntimeException | ReflectiveOperationException exp) {
            throw new IOException(exp.getMessage(), exp);
        }
    }

    private static Object toPlain(Object o) {
        if (o instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) o;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                map.put(p.getName(), toPlain(obj.get(p.getName())));
            }
            return map;
        }
        if (o instanceof Collection && !(o instanceof Map)) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                list.add(toPlain(item));
            }
            return list;
        }
        return o;
    }
}
