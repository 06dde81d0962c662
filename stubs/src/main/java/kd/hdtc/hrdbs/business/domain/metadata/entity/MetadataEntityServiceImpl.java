// Stand-in for hrdbs' metadata entity service: design metadata as a map built from metadata/<number>.json.
package kd.hdtc.hrdbs.business.domain.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class MetadataEntityServiceImpl implements IMetadataEntityService {

    /**
     * {"Id", "Number", "Name", "BizappId", "Entities": [main entity, then each entry]}; an entity map holds
     * "Key", "Operations" (the schema's "operations") and "PermissionItems" (the schema's "permissionItems").
     */
    @Override
    public Map<String, Object> getDesignMetadata(String number) {
        JSONObject schema = EntityMetadataCache.getSchema(number);
        Map<String, Object> design = new LinkedHashMap<>();
        design.put("Id", MetadataDao.getIdByNumber(number, MetaCategory.Form));
        design.put("Number", number);
        design.put("Name", schema.getString("name"));
        design.put("BizappId", MetadataDao.getAppId(schema.getString("app")));
        List<Map<String, Object>> entities = new ArrayList<>();
        entities.add(entity(number, list(schema.getJSONArray("operations")), list(schema.getJSONArray("permissionItems"))));
        JSONArray entries = schema.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            entities.add(entity(entries.getJSONObject(i).getString("key"), new ArrayList<>(), new ArrayList<>()));
        }
        design.put("Entities", entities);
        return design;
    }

    private static Map<String, Object> entity(String key, List<Object> operations, List<Object> permissionItems) {
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("Key", key);
        entity.put("Operations", operations);
        entity.put("PermissionItems", permissionItems);
        return entity;
    }

    private static List<Object> list(JSONArray array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(array);
    }
}
