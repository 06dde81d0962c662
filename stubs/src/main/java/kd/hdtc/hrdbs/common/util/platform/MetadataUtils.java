// Stand-in for hrdbs' metadata helpers over the stand-in metadata cache and design metadata.
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class MetadataUtils {
    private MetadataUtils() {
    }

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** The form design metadata of a number; null when the form does not exist. */
    public static FormMetadata getFormMetadataByNumber(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        return id == null ? null : (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
    }

    public static boolean isExist(String number) {
        return EntityMetadataCache.findSchema(number) != null;
    }

    public static boolean hisEntity(String entityNumber) {
        return kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils.hisEntity(entityNumber);
    }
}
