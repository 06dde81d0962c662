// Stand-in for hbp's JSON helpers (fastjson underneath); a malformed text fails with an IOException.
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class HRJSONUtils {
    private HRJSONUtils() {
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException | ClassCastException e) {
            throw new IOException("Cannot read JSON as " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj);
        } catch (JSONException e) {
            throw new IOException("Cannot write JSON: " + e.getMessage(), e);
        }
    }
}
