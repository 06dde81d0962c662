// Stand-in for hrdbs' metadata helpers over the stand-in metadata cache.
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataUtils {
    private MetadataUtils() {
    }

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    public static boolean hisEntity(String entityNumber) {
        return kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils.hisEntity(entityNumber);
    }
}
