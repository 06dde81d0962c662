// Stand-in for hrdbs' dynamic query generation: checks the parameter against the stand-in metadata and registers the query schema.
package kd.hdtc.hrdbs.business.application.service.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.common.pojo.query.QueryEntity;
import kd.hdtc.hrdbs.common.pojo.query.QueryField;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenResult;
import kd.hdtc.hrdbs.common.pojo.query.QueryList;
import kd.hdtc.hrdbs.common.pojo.query.RelationCondition;

/**
 * The query schema it registers: {"number", "name", "app", "modelType": "QueryListModel", "mainEntity",
 * "bizUnit", "isv", "querySchema", "entities": [{"alias", "number", "name", "main": true}, {..., "joins":
 * [{"mainEntityProp", "subEntityProp", "condition"}]}], "queryFields": [{"alias", "fieldNumber", "fieldName",
 * flags}], "operations", "permissionItems", "list"}; its list form: {"number", "name", "app", "modelType":
 * "ListModel", "entity": query number, "relList"}. A query number that already names a query extends it:
 * the new entities and fields are added (same alias / alias+field replaced; a known alias sent without conditions keeps its joins), the main entity must stay.
 */
public class DynamicQueryApplicationServiceImpl implements IDynamicQueryApplicationService {

    private static final String QUERY_MODEL = "QueryListModel";

    @Override
    public QueryGenResult generatePlatformQuery(QueryGenParam param) {
        QueryGenResult result = new QueryGenResult();
        try {
            String number = generate(param);
            result.setSuccess(true);
            result.setExtQueryNumber(number);
            result.setExtQueryId(MetadataDao.getIdByNumber(number, MetaCategory.Entity));
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setThrowable(e);
        }
        return result;
    }

    private static String generate(QueryGenParam param) {
        if (param == null || isEmpty(param.getNumber())) {
            throw new IllegalArgumentException("Query generation needs a number");
        }
        String number = param.getNumber();
        QueryEntity main = param.getMainEntity();
        if (main == null || isEmpty(main.getNumber())) {
            throw new IllegalArgumentException("Query '" + number + "' needs a main entity");
        }
        EntityMetadataCache.getDataEntityType(main.getNumber());
        JSONObject existing = EntityMetadataCache.findSchema(number);
        if (existing != null && !QUERY_MODEL.equals(existing.getString("modelType"))) {
            throw new IllegalArgumentException("'" + number + "' exists and is not a query");
        }
        if (existing != null && !main.getNumber().equals(existing.getString("mainEntity"))) {
            throw new IllegalArgumentException("Query '" + number + "' is over '" + existing.getString("mainEntity")
                    + "', not '" + main.getNumber() + "'");
        }
        // alias -> entity schema; the existing query's entities first
        Map<String, JSONObject> entities = new LinkedHashMap<>();
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        if (existing != null) {
            for (Object e : existing.getJSONArray("entities")) {
                entities.put(((JSONObject) e).getString("alias"), (JSONObject) e);
            }
            for (Object f : existing.getJSONArray("queryFields")) {
                fields.put(((JSONObject) f).getString("alias") + "." + ((JSONObject) f).getString("fieldNumber"), (JSONObject) f);
            }
        }
        String mainAlias = aliasOf(main);
        JSONObject mainJson = entityJson(main, mainAlias);
        mainJson.put("main", true);
        entities.put(mainAlias, mainJson);
        for (QueryEntity sub : param.getSubQueryEntityList()) {
            if (sub == null || isEmpty(sub.getNumber())) {
                throw new IllegalArgumentException("A sub entity of query '" + number + "' has no number");
            }
            EntityMetadataCache.getDataEntityType(sub.getNumber());
            String alias = aliasOf(sub);
            if (alias.equals(mainAlias)) {
                throw new IllegalArgumentException("Sub entity alias '" + alias + "' is the main entity's");
            }
            if (sub.getRelationConditionList().isEmpty()) {
                // a sub entity already in the query keeps its joins
                if (entities.containsKey(alias) && entities.get(alias).getJSONArray("joins") != null) {
                    continue;
                }
                throw new IllegalArgumentException("Sub entity '" + alias + "' of query '" + number + "' has no join condition");
            }
            JSONObject subJson = entityJson(sub, alias);
            subJson.put("joins", new JSONArray());
            entities.put(alias, subJson);
        }
        for (QueryEntity sub : param.getSubQueryEntityList()) {
            JSONArray joins = entities.get(aliasOf(sub)).getJSONArray("joins");
            for (RelationCondition c : sub.getRelationConditionList()) {
                checkSide(entities, c.getMainEntityProp(), main.getNumber(), "main side of a join of '" + aliasOf(sub) + "'");
                checkSide(entities, c.getSubEntityProp(), sub.getNumber(), "sub side of a join of '" + aliasOf(sub) + "'");
                if (isEmpty(c.getCondition())) {
                    throw new IllegalArgumentException("A join of '" + aliasOf(sub) + "' has no condition");
                }
                JSONObject join = new JSONObject(true);
                join.put("mainEntityProp", c.getMainEntityProp());
                join.put("subEntityProp", c.getSubEntityProp());
                join.put("condition", c.getCondition());
                joins.add(join);
            }
        }
        for (QueryField f : param.getQueryFieldList()) {
            if (f == null || isEmpty(f.getFieldNumber()) || f.getQueryEntity() == null) {
                throw new IllegalArgumentException("A field of query '" + number + "' has no number or entity");
            }
            String alias = aliasOf(f.getQueryEntity());
            JSONObject entity = entities.get(alias);
            if (entity == null) {
                throw new IllegalArgumentException("Field '" + f.getFieldNumber() + "' is bound to '" + alias
                        + "', which is not an entity of query '" + number + "'");
            }
            checkPath(entity.getString("number"), f.getFieldNumber());
            JSONObject field = (JSONObject) JSON.toJSON(f);
            field.remove("queryEntity");
            field.put("alias", alias);
            fields.put(alias + "." + f.getFieldNumber(), field);
        }
        JSONObject schema = new JSONObject(true);
        schema.put("number", number);
        schema.put("name", isEmpty(param.getName()) ? number : param.getName());
        schema.put("app", appNumber(param.getAppId(), existing));
        schema.put("modelType", QUERY_MODEL);
        schema.put("mainEntity", main.getNumber());
        schema.put("bizUnit", param.getUnit());
        schema.put("isv", kd.bos.isv.ISVService.getISVInfo().getId());
        if (param.getHrcsQuerySchema() != null) {
            schema.put("querySchema", JSON.toJSON(param.getHrcsQuerySchema()));
        }
        schema.put("entities", new JSONArray(new java.util.ArrayList<>(entities.values())));
        schema.put("queryFields", new JSONArray(new java.util.ArrayList<>(fields.values())));
        schema.put("fields", new JSONArray());
        schema.put("operations", JSON.toJSON(param.getEntityOperationList()));
        schema.put("permissionItems", JSON.toJSON(param.getPermissionItemsList()));
        JSONObject listForm = listForm(param.getQueryList(), schema);
        EntityMetadataCache.register(schema);
        hostRow("bos_entityobject", number, schema);
        hostRow("bos_formmeta", MetadataDao.getIdByNumber(number, MetaCategory.Form), schema);
        if (listForm != null) {
            EntityMetadataCache.register(listForm);
            hostRow("bos_formmeta", MetadataDao.getIdByNumber(listForm.getString("number"), MetaCategory.Form), listForm);
        }
        return number;
    }

    /** The host's row of a registered entity (bos_entityobject, id = number) or form (bos_formmeta), saved over the old one. */
    private static void hostRow(String table, String id, JSONObject schema) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(table);
        row.set("id", id);
        row.set("number", schema.getString("number"));
        row.set("name", schema.getString("name"));
        BusinessDataServiceHelper.save(row);
    }

    private static JSONObject listForm(QueryList list, JSONObject query) {
        if (list == null) {
            return null;
        }
        String listNumber = list.getListNumber();
        if (isEmpty(listNumber) || listNumber.equals(query.getString("number"))) {
            throw new IllegalArgumentException("The list of query '" + query.getString("number") + "' needs its own number");
        }
        JSONObject old = EntityMetadataCache.findSchema(listNumber);
        if (old != null && !query.getString("number").equals(old.getString("entity"))) {
            throw new IllegalArgumentException("'" + listNumber + "' exists and is not a list of query '" + query.getString("number") + "'");
        }
        if (!isEmpty(list.getRelQueryListNumber()) && EntityMetadataCache.findSchema(list.getRelQueryListNumber()) == null) {
            throw new IllegalArgumentException("Related list '" + list.getRelQueryListNumber() + "' does not exist");
        }
        query.put("list", listNumber);
        JSONObject form = new JSONObject(true);
        form.put("number", listNumber);
        form.put("name", isEmpty(list.getListName()) ? listNumber : list.getListName());
        form.put("app", query.getString("app"));
        form.put("modelType", "ListModel");
        form.put("isv", query.getString("isv"));
        form.put("entity", query.getString("number"));
        form.put("relList", list.getRelQueryListNumber());
        form.put("generateSeq", list.isGenerateSeq());
        form.put("fields", new JSONArray());
        return form;
    }

    /** A join side: a quoted literal, "alias.path" of an entity of the query, or a path on the side's own entity. */
    private static void checkSide(Map<String, JSONObject> entities, String side, String ownEntity, String what) {
        if (isEmpty(side)) {
            throw new IllegalArgumentException("The " + what + " is empty");
        }
        if (side.trim().startsWith("'")) {
            for (String part : side.split(",")) {
                String p = part.trim();
                if (p.length() < 2 || !p.startsWith("'") || !p.endsWith("'")) {
                    throw new IllegalArgumentException("The " + what + " is not a quoted literal: " + side);
                }
            }
            return;
        }
        int dot = side.indexOf('.');
        if (dot > 0 && entities.containsKey(side.substring(0, dot))) {
            checkPath(entities.get(side.substring(0, dot)).getString("number"), side.substring(dot + 1));
        } else {
            checkPath(ownEntity, side);
        }
    }

    /** A property path on an entity: fields (header or entry), "id", references followed by their fields. */
    private static void checkPath(String entityNumber, String path) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            if ("id".equalsIgnoreCase(seg) && i == segments.length - 1) {
                return;
            }
            IDataEntityProperty p = type.getProperties().get(seg);
            if (p instanceof EntryProp && i + 1 < segments.length) {
                p = ((EntryProp) p).getItemType().getProperties().get(segments[++i]);
            }
            if (p == null) {
                p = type.getAllFields().get(seg);
            }
            if (p == null) {
                throw new IllegalArgumentException("'" + path + "' is not a property of '" + entityNumber + "'");
            }
            if (i == segments.length - 1) {
                return;
            }
            if (!(p instanceof BasedataProp)) {
                throw new IllegalArgumentException("'" + path + "' goes through '" + seg + "' of '" + entityNumber + "', which is no reference");
            }
            type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            entityNumber = type.getName();
        }
    }

    private static JSONObject entityJson(QueryEntity entity, String alias) {
        JSONObject json = new JSONObject(true);
        json.put("alias", alias);
        json.put("number", entity.getNumber());
        json.put("name", entity.getName());
        return json;
    }

    private static String aliasOf(QueryEntity entity) {
        return isEmpty(entity.getAlias()) ? entity.getNumber() : entity.getAlias();
    }

    /** The schema's app is an app number; the parameter gives an app id ("APP:<number>"). */
    private static String appNumber(String appId, JSONObject existing) {
        if (isEmpty(appId)) {
            if (existing != null) {
                return existing.getString("app");
            }
            throw new IllegalArgumentException("Query generation needs an app id");
        }
        return appId.startsWith("APP:") ? appId.substring("APP:".length()) : appId;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
