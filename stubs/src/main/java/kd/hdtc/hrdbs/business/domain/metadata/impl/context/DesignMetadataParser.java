// Stand-in for hrdbs' design-metadata parser: the entity maps of a design metadata map (IMetadataEntityService).
package kd.hdtc.hrdbs.business.domain.metadata.impl.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DesignMetadataParser {
    private final Map<String, Object> designMetadata;

    public DesignMetadataParser(Map<String, Object> designMetadata) {
        if (designMetadata == null) {
            throw new IllegalArgumentException("Design metadata is null");
        }
        this.designMetadata = designMetadata;
    }

    /** Main entity first, then its entries; each map holds "Key", "Operations" and "PermissionItems". */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getEntityMetadata() {
        List<Map<String, Object>> result = new ArrayList<>();
        Object entities = designMetadata.get("Entities");
        if (entities instanceof List) {
            for (Object entity : (List<Object>) entities) {
                result.add(new LinkedHashMap<>((Map<String, Object>) entity));
            }
        }
        return result;
    }
}
