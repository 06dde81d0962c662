// Stand-in for hbp's data-fix form helper: records operations registered on a form at run time (read by the stand-in operation service).
package kd.hr.hbp.business.util.hdtc.hrbm.datafix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public class DataFixFormPageDealUtil {
    /** form number -> (operation key -> operation definition) */
    private static final Map<String, Map<String, JSONObject>> OPERATIONS = new ConcurrentHashMap<>();

    private DataFixFormPageDealUtil() {
    }

    /**
     * Registers an operation definition (JSON) under the key on the form. The form must have metadata,
     * the JSON must parse to an object, and the key must not be taken on that form.
     */
    public static void addDfOpInfoSingle(String formNumber, String opKey, String opDataJson) {
        if (opKey == null || opKey.isEmpty()) {
            throw new KDBizException("Operation on form '" + formNumber + "' needs a key");
        }
        EntityMetadataCache.getSchema(formNumber);
        JSONObject definition;
        try {
            definition = JSON.parseObject(opDataJson);
        } catch (RuntimeException e) {
            throw new KDBizException("Operation '" + opKey + "' of form '" + formNumber + "' is not valid JSON: " + e.getMessage());
        }
        if (definition == null) {
            throw new KDBizException("Operation '" + opKey + "' of form '" + formNumber + "' has no definition");
        }
        Map<String, JSONObject> ops = OPERATIONS.computeIfAbsent(formNumber, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        synchronized (ops) {
            if (ops.containsKey(opKey)) {
                throw new KDBizException("Operation '" + opKey + "' is already registered on form '" + formNumber + "'");
            }
            ops.put(opKey, definition);
        }
    }

    /** Removes the operation registered under the key on the form; nothing happens when there is none. */
    public static void deleteDfOpInfoSingle(String formNumber, String opKey) {
        Map<String, JSONObject> ops = OPERATIONS.get(formNumber);
        if (ops != null) {
            ops.remove(opKey);
        }
    }

    /** A snapshot of the operations registered on the form: key -> definition (as registered). */
    public static Map<String, JSONObject> getOperations(String formNumber) {
        Map<String, JSONObject> ops = OPERATIONS.get(formNumber);
        if (ops == null) {
            return Collections.emptyMap();
        }
        synchronized (ops) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(ops));
        }
    }
}
