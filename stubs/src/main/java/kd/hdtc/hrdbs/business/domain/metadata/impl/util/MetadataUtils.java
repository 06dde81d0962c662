// Stand-in for hrdbs' domain metadata helpers: runtime types from the stand-in metadata cache, history-entity check from the parent template.
package kd.hdtc.hrdbs.business.domain.metadata.impl.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class MetadataUtils {
    private MetadataUtils() {
    }

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Whether the entity inherits a history template (anything but COMMON_TPL); fails when it has no metadata. */
    public static boolean hisEntity(String entityNumber) {
        String tpl = HisModelController.getInstance().entityInhRelation(entityNumber);
        return !EnumEntityTpl.COMMON_TPL.getNumber().equals(tpl);
    }
}
