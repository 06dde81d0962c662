// Stand-in for hrdbs' record helpers: audit fields and large text with its "_tag" companion.
package kd.hdtc.hrdbs.common.util.platform;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    private static final int SHORT_TEXT_LENGTH = 255;

    private DynamicObjectUtils() {
    }

    public static void addAuditInfo(DynamicObject obj) {
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        if (obj.containsProperty("creator") && obj.getLong("creator_id") == 0L) {
            obj.set("creator_id", user);
        }
        if (obj.containsProperty("createtime") && obj.get("createtime") == null) {
            obj.set("createtime", now);
        }
        addModifyAuditInfo(obj);
    }

    public static void addModifyAuditInfo(DynamicObject obj) {
        if (obj.containsProperty("modifier")) {
            obj.set("modifier_id", RequestContext.get().getCurrUserId());
        }
        if (obj.containsProperty("modifytime")) {
            obj.set("modifytime", new Date());
        }
    }

    /** Copies every value the source holds (id included) onto the target, where the target's type has it. */
    public static void copy(DynamicObject source, DynamicObject target) {
        kd.hr.hbp.common.util.HRDynamicObjectUtils.copy(source, target, null);
    }

    public static String getBigText(DynamicObject obj, String key) {
        return obj.getString(key + "_tag");
    }

    public static void setBigText(DynamicObject obj, String key, String value) {
        obj.set(key + "_tag", value);
        obj.set(key, value == null || value.length() <= SHORT_TEXT_LENGTH ? value : value.substring(0, SHORT_TEXT_LENGTH));
    }
}
