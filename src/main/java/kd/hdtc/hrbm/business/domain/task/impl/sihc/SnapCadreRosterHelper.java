/*
 * Helpers for the cadre roster snapshot report, which turn a report's business model into a roster
 * entity number, field list and join conditions. getSnapCadreRosterEntityNumber reads the roster
 * configuration map and, on a miss, derives a new number of at most 25 characters that is not yet
 * in metadata. getSnapReportEntityInfo uses that number together with the preset group names to
 * label each snapshot field. The two condition builders link the business entity either to the
 * roster's cadrefilesnap sub-entity or to its person/employee field, adding version filters chosen
 * by isTimeHisTemplate.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IRosterCnfEntityService;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.bo.SnapReportEntityInfo;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.bo.SnapReportFieldInfo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.pojo.query.RelationCondition;
import kd.hdtc.hrdbs.common.util.IsvUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 干部花名册视图util
 *
 */
public class SnapCadreRosterHelper {
    private static final Log log = LogFactory.getLog(SnapCadreRosterHelper.class);

    /**
     * Template id looked for inside an entity's inherit path; isTimeHisTemplate treats any entity
     * whose path contains it as time-segmented.
     */
    private static final String HRPI_HRPI_TIMEHISTPL_ID = "21YR3KJ5/NUQ";

    /**
     * 转换为干部花名册实体编码
     *
     * @param bizEntityNumber 业务实体编码
     * @return 干部花名册实体编码
     */
    public static String getSnapCadreRosterEntityNumber(String bizEntityNumber) {
        // The configured mapping wins, so an entity that already has a roster number always gets
        // the same one back and nothing new is derived.
        IRosterCnfEntityService rosterConfService = ServiceFactory.getService(IRosterCnfEntityService.class);
        Map<String, String> rosterConfigMap = rosterConfService.queryAllRosterConfig();
        String rosterEntityNum = rosterConfigMap.get(bizEntityNumber);
        if (HRStringUtils.isNotEmpty(rosterEntityNum)) {
            return rosterEntityNum;
        }
        log.info("SnapCadreRosterHelper.getSnapCadreRosterEntityNumber bizEntityNumber: {}", bizEntityNumber);

        String currentISV = IsvUtils.getCurrentISV();
        // Every occurrence of the current ISV prefix plus underscore is removed, then everything
        // up to and including the first remaining underscore. For example, "isv_hrpi_percre" with
        // ISV "isv" becomes "hrpi_percre" and then "percre". With no underscore left, indexOf
        // gives -1 and substring(0) keeps the whole string.
        String noIsvBizEntityNumber = bizEntityNumber.replace(currentISV + "_", "");
        String noAppBizEntityNum = noIsvBizEntityNumber.substring(noIsvBizEntityNumber.indexOf("_") + 1);
        // No separator is inserted, so "percre" gives "soebs_rostpercre", which is 16 characters.
        String soebsRosterEntityNum = "soebs_rost" + noAppBizEntityNum;
        soebsRosterEntityNum = appendIsvIfNeed(soebsRosterEntityNum);

        log.info("SnapCadreRosterHelper.getSnapCadreRosterEntityNumber soebsEntityNum: {}", soebsRosterEntityNum);

        String finalRosterEntityNum;
        // The derived number is capped at 24 characters so that one suffix letter can still be
        // added below, giving at most 25.
        if (soebsRosterEntityNum.length() <= 24) {
            finalRosterEntityNum = soebsRosterEntityNum;
        } else {
            finalRosterEntityNum = soebsRosterEntityNum.substring(0, 24);
        }
        // A free number is returned right away, and its mapping is saved under the business number
        // as given, the key the configuration map is looked up by.
        if (!MetadataUtils.isExist(finalRosterEntityNum)) {
            addRosterEntityToConf(bizEntityNumber, finalRosterEntityNum, rosterConfService);
            return finalRosterEntityNum;
        }
        // 编码重复时依次追加一个字母后缀 a-z，全部重复则报错
        int begin = 97;
        // Characters 97 to 122 are 'a' to 'z'. Each is tried in turn on the truncated number, such
        // as "soebs_rostpercrea" and then "soebs_rostpercreb", and the first one not in metadata
        // is used.
        int end = begin + 26;
        for (int i = begin; i < end; i++) {
            String appendSuffixRosterEntityNum = finalRosterEntityNum + (char) i;
            if (!MetadataUtils.isExist(appendSuffixRosterEntityNum)) {
                addRosterEntityToConf(bizEntityNumber, appendSuffixRosterEntityNum, rosterConfService);
                return appendSuffixRosterEntityNum;
            }
        }
        // Reached only when the base number and all 26 suffixed numbers already exist.
        throw new KDBizException(ResManager.loadKDString("实体编码重复，请修改。", "SnapCadreRosterHelper_10", "hdtc-hrbm-business"));
    }


    private static String appendIsvIfNeed(String soebsRosterEntityNum) {
        if (!IsvUtils.isKingdeeISV()) {
        }
        return soebsRosterEntityNum;
    }

    /**
     * 干部花名册实体添加到配置中
     *
     * @param bizEntityNumber 业务实体编码
     * @param newRosterEntityNum 干部花名册实体编码
     */
    private static void addRosterEntityToConf(String bizEntityNumber, String newRosterEntityNum, IRosterCnfEntityService rosterConfService) {
        log.info("SnapCadreRosterHelper.getSnapCadreRosterEntityNumber addRosterEntityToConf bizEntityNumber: {}, newRosterEntityNum:{}", bizEntityNumber, newRosterEntityNum);
        // Saves a fresh configuration object whose confentity is the business number and whose
        // confmappingentity is the chosen roster number.
        DynamicObject newRosterConfObj = rosterConfService.generateEmptyDynamicObject();
        newRosterConfObj.set("confentity", bizEntityNumber);
        newRosterConfObj.set("confmappingentity", newRosterEntityNum);
        rosterConfService.save(newRosterConfObj);
    }


    public static SnapReportEntityInfo getSnapReportEntityInfo(DynamicObject modCadreReportObj) {
        SnapReportEntityInfo snapReportEntityInfo = new SnapReportEntityInfo();
        DynamicObjectCollection coll = modCadreReportObj.getDynamicObjectCollection("entryentity_snap");
        // With no snapshot rows, the result carries no name, number or field list, and no roster
        // number is looked up or derived.
        if (coll.isEmpty()) {
            return snapReportEntityInfo;
        }
        String bizEntityName = modCadreReportObj.getString("bizmodel.name");
        snapReportEntityInfo.setName(bizEntityName);
        String bizEntityNumber = modCadreReportObj.getString("bizmodel.number");
        // This call may derive a new roster number when the business number has no configured
        // mapping.
        String rosterEntityNumber = SnapCadreRosterHelper.getSnapCadreRosterEntityNumber(bizEntityNumber);
        snapReportEntityInfo.setNumber(rosterEntityNumber);
        // 跨对象业务，名称为分组名称+字段名称。
        // 基础信息类：基本信息.***，证件信息.
        // 根据bizEntityNumber获取分组名称；如果没有则取实体名称。
        String fieldGroupName = getCadreRosterPresetGroupName().get(bizEntityNumber);
        if (HRStringUtils.isEmpty(fieldGroupName)) {
            fieldGroupName = bizEntityName;
        }
        List<SnapReportFieldInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(coll.size());
        for (DynamicObject entryObj : coll) {
            SnapReportFieldInfo snapReportFieldInfo = new SnapReportFieldInfo();
            String fieldName = entryObj.getString("snapprop.name");
            // Display names take the form group plus "." plus field name, so a certificate field
            // ends up under "证件信息." followed by its name.
            snapReportFieldInfo.setName(fieldGroupName + "." + fieldName);
            String fieldNumber = entryObj.getString("snapprop.propkey");
            String fieldType = entryObj.getString("snapprop.fieldtype");
            // A base-data field such as propkey "nationality" is read through its name
            // sub-property as "nationality.name", so the report shows a readable name instead of a
            // reference. All other field types keep the plain propkey.
            if (FieldTypeEnum.BASEDATAFIELD.getType().equals(fieldType)) {
                // 如果是基础资料字段；则查询名称子属性
                snapReportFieldInfo.setNumber(fieldNumber + "." + "name");
            } else {
                snapReportFieldInfo.setNumber(fieldNumber);
            }
            fieldInfoList.add(snapReportFieldInfo);
        }
        snapReportEntityInfo.setSnapReportFieldInfoList(fieldInfoList);
        return snapReportEntityInfo;
    }


    /**
     * 干部花名册 实体对应的固定分组名称
     *
     * @return Map<String, String>  key为业务实体编码 value为分组名称
     */
    public static Map<String, String> getCadreRosterPresetGroupName() {
        // Maps business entity numbers to localized group labels. Several personal-information
        // entities share the "基本信息" label and resource key.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(14);
        map.put("hrpi_pernontsprop", ResManager.loadKDString("基本信息", "SnapCadreRosterHelper_0", "hdtc-hrbm-business"));
        map.put("hrpi_perregion", ResManager.loadKDString("基本信息", "SnapCadreRosterHelper_0", "hdtc-hrbm-business"));
        map.put("hrpi_percontact", ResManager.loadKDString("基本信息", "SnapCadreRosterHelper_0", "hdtc-hrbm-business"));
        map.put("hrpi_pertsprop", ResManager.loadKDString("基本信息", "SnapCadreRosterHelper_0", "hdtc-hrbm-business"));
        map.put("hrpi_empcadre", ResManager.loadKDString("干部身份信息", "SnapCadreRosterHelper_1", "hdtc-hrbm-business"));
        map.put("hrpi_percre", ResManager.loadKDString("证件信息", "SnapCadreRosterHelper_2", "hdtc-hrbm-business"));
        map.put("hrpi_pereduexp", ResManager.loadKDString("教育经历", "SnapCadreRosterHelper_3", "hdtc-hrbm-business"));
        map.put("hrpi_perprotitle", ResManager.loadKDString("职称信息", "SnapCadreRosterHelper_4", "hdtc-hrbm-business"));
        map.put("hrpi_perocpqual", ResManager.loadKDString("职业资格", "SnapCadreRosterHelper_5", "hdtc-hrbm-business"));
        map.put("hrpi_empentrel", ResManager.loadKDString("职业信息", "SnapCadreRosterHelper_6", "hdtc-hrbm-business"));
        map.put("hrpi_baselocation", ResManager.loadKDString("常驻工作地", "SnapCadreRosterHelper_7", "hdtc-hrbm-business"));
        map.put("hrpi_empposorgrel", ResManager.loadKDString("任职经历", "SnapCadreRosterHelper_8", "hdtc-hrbm-business"));
        map.put("soecs_cafilenontsprop", ResManager.loadKDString("基本信息", "SnapCadreRosterHelper_0", "hdtc-hrbm-business"));
        map.put("hrpi_appointremoverel", ResManager.loadKDString("任免经历", "SnapCadreRosterHelper_9", "hdtc-hrbm-business"));
        return map;
    }

    /**
     * 将当前干部文件的干部类型转换为干部花名册的发布人员 (干部文件类型的id)
     *
     * @param entityNum 干部类型对应业务实体编码
     * @return 对应干部文件的ids
     */
    public static Object[] getPublishCadreFileType(String entityNum) {
        // 根据实体编码 查询干部文件发布版场景的干部类型范围
        QFilter entityNumFilter = new QFilter("pageinfo.id", "=", entityNum);
        // The two group ids are fixed filters on the group range. The select aliases the columns
        // as "pageinfo" and "group" so they can be read back by those short names.
        QFilter cadreTypeFilter = new QFilter("group.id", "in", Lists.newArrayList(1777568566262990848L, 1787004807962185728L));
        List<DynamicObject> pageInfoList = CommonEntityServiceFactory.getEntityService("soebs_infogrouppagereg").
                queryOriginalList("pageinfo.id pageinfo,group.id group", new QFilter[]{entityNumFilter, cadreTypeFilter});
        // Returns the group ids as an Object array of Long values, in query order. If no
        // registration matches, the array is empty.
        return pageInfoList.stream().map(pageInfo -> pageInfo.getLong("group")).toArray();
    }

    public static List<RelationCondition> getCadreFileSnapConditionList(DynamicObject modCadreReportDO) {
        DynamicObject bizModelDO = modCadreReportDO.getDynamicObject("bizmodel");
        String bizEntityNumber = bizModelDO.getString("number");
        // For these business entities no cadre-file snapshot join is added and an empty list is
        // returned. The list differs from the one in getCadreFileConditionList: this one has
        // hrpi_perprotitle but not hrpi_percontact.
        List<String> existSubEntity = Lists.newArrayList("hrpi_pernontsprop", "hrpi_perregion", "hrpi_pertsprop",
                "hrpi_percre", "hrpi_pereduexp", "hrpi_perprotitle", "hrpi_empentrel", "soecs_cafilenontsprop",
                "hrpi_appointremoverel");

        if (existSubEntity.contains(bizEntityNumber)) {
            return Collections.emptyList();
        }
        IRosterCnfEntityService rosterConfService = ServiceFactory.getService(IRosterCnfEntityService.class);
        Map<String, String> rosterConfigMap = rosterConfService.queryAllRosterConfig();
        String rosterEntityNum = rosterConfigMap.get(bizEntityNumber);
        // Unlike getSnapCadreRosterEntityNumber, this method never derives a number. A business
        // entity without a configured roster mapping fails here.
        if (HRStringUtils.isEmpty(rosterEntityNum)) {
            throw new KDBizException("cadre file snap roster entity not exists.");
        }
        String rosterEntityName = EntityMetadataCache.getDataEntityType(rosterEntityNum).getDisplayName().getLocaleValue();

        // For a roster number such as "soebs_rostpercre", the join target is
        // "soebs_rostpercre.cadrefilesnap". It is matched against the main entity's "id", shown as
        // "Fid(fid)".
        String subEntityKey = rosterEntityNum + ".cadrefilesnap";
        String subEntityName = ResManager.loadKDString("%1$s.历任干部档案(%2$s)", "SnapCadreRosterHelper_15", "hdtc-hrbm-business"
                , new Object[]{rosterEntityName, subEntityKey});

        List<RelationCondition> conditionList = Lists.newArrayListWithCapacity(1);
        conditionList.add(buildCondition("id", "Fid(fid)", subEntityKey, subEntityName));
        return conditionList;
    }


    public static List<RelationCondition> getCadreFileConditionList(DynamicObject modCadreReportDO) {
        DynamicObject bizModelDO = modCadreReportDO.getDynamicObject("bizmodel");
        String bizEntityNumber = bizModelDO.getString("number");
        String bizEntityName = bizModelDO.getString("name");
        String mainEntityKey, mainEntityName;
        // Entities in this list get no person or version conditions and an empty list is returned.
        List<String> existSubEntity = Lists.newArrayList("hrpi_pernontsprop", "soecs_cafilenontsprop",
                "hrpi_empentrel", "hrpi_percontact", "hrpi_percre", "hrpi_pereduexp",
                "hrpi_perregion", "hrpi_pertsprop", "hrpi_appointremoverel");
        if (existSubEntity.contains(bizEntityNumber)) {
            return Collections.emptyList();
        }
        List<RelationCondition> conditionList = Lists.newArrayListWithCapacity(3);
        // 基于业务对象分类，返回自然人或企业人字段
        DynamicObject entityObj = getEntityObj(bizEntityNumber);
        // Whether the join goes to the natural person ("person") or the enterprise person
        // ("employee") depends on the classify value in hrpi_personentityconf.
        mainEntityKey = getUnionEntityKey(entityObj);
        if ("person".equals(mainEntityKey)) {
            mainEntityName = ResManager.loadKDString("自然人", "SnapCadreRosterHelper_13", "hdtc-hrbm-business");
        } else {
            mainEntityName = ResManager.loadKDString("企业人", "SnapCadreRosterHelper_14", "hdtc-hrbm-business");
        }
        Map<String, IDataEntityProperty> bizEntityAllFields = EntityMetadataCache.getDataEntityType(bizEntityNumber).getAllFields();
        // The business entity must declare a field whose key is exactly "person" or "employee".
        // Otherwise get returns null and the call fails.
        String propName = bizEntityAllFields.get(mainEntityKey).getDisplayName().getLocaleValue();
        // For example, "hrpi_empcadre" with key "person" produces the sub-entity property
        // "hrpi_empcadre.person", and the main and sub sides use the same field key.
        String subEntityKey = bizEntityNumber + "." + mainEntityKey;
        String subEntityName = mainEntityName + "." + propName + "(" + subEntityKey + ")";
        conditionList.add(buildCondition(mainEntityKey, mainEntityName, subEntityKey, subEntityName));

        String curVersionPropKey = bizEntityNumber + ".iscurrentversion";
        String dataStatusPropKey = bizEntityNumber + ".datastatus";
        String curVersionPropName = ResManager.loadKDString("%1$s.是否当前版本(%2$s)", "SnapCadreRosterHelper_11", "hdtc-hrbm-business",
                new Object[]{bizEntityName, curVersionPropKey});
        String dataStatusPropName = ResManager.loadKDString("%s.数据版本状态(%2$s)", "SnapCadreRosterHelper_12", "hdtc-hrbm-business",
                new Object[]{bizEntityName, dataStatusPropKey});
        // The sub-entity values are quoted literals. For time-segmented templates the conditions
        // are iscurrentversion = '0' and datastatus in '0','1','2'. For all other templates both
        // conditions are '1'.
        if (isTimeHisTemplate(bizEntityNumber)) {
            conditionList.add(buildCondition(curVersionPropKey, curVersionPropName, "'0'", "'0'"));
            RelationCondition relationCondition = buildCondition(dataStatusPropKey, dataStatusPropName, "'0','1','2'", "'0','1','2'");
            // Only the data status condition of a time-segmented template is switched to "in".
            // Every other condition keeps the RelationCondition default.
            relationCondition.setCondition("in");
            conditionList.add(relationCondition);
        } else {
            conditionList.add(buildCondition(curVersionPropKey, curVersionPropName, "'1'", "'1'"));
            conditionList.add(buildCondition(dataStatusPropKey, dataStatusPropName, "'1'", "'1'"));
        }
        return conditionList;
    }

    /**
     * Returns a single condition that pairs a main-entity property with a sub-entity property,
     * each with a display name.
     */
    private static RelationCondition buildCondition(String mainEntityProp, String mainEntityPropName, String subEntityProp, String subEntityPropName) {
        RelationCondition relationCondition = new RelationCondition();
        relationCondition.setMainEntityProp(mainEntityProp);
        relationCondition.setMainEntityPropName(mainEntityPropName);
        relationCondition.setSubEntityProp(subEntityProp);
        relationCondition.setSubEntityPropName(subEntityPropName);
        return relationCondition;
    }

    /**
     * Only "perattached" and "empattached" are recognized. Any other classify value, including a
     * missing one, falls back to "person" and is logged.
     */
    private static String getUnionEntityKey(DynamicObject entityObj) {
        String classify = entityObj.getString("classify");
        if ("perattached".equals(classify)) {
            return "person";
        } else if ("empattached".equals(classify)) {
            return "employee";
        }
        log.info("SnapCadreRosterHelper.getUnionEntityKey not match person classify use person");
        return "person";
    }


    private static DynamicObject getEntityObj(String entityKey) {
        // Loads the classify and historytype columns of the hrpi_personentityconf row whose entity
        // equals the given key.
        return PERSONENTITYCONF_HEPLER.queryOne("classify,historytype", new QFilter[]{new QFilter("entity", "=", entityKey)});
    }


    /**
     * 是否为分段式模板
     *
     * @param pageNumber 模型编码
     * @return true:时间分段式模板 false:其他模板
     */

    public static boolean isTimeHisTemplate(String pageNumber) {
        // Returns false when the entity has no metadata or an empty inherit path. Otherwise it
        // checks whether HRPI_HRPI_TIMEHISTPL_ID appears anywhere in the path.
        boolean result = false;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(pageNumber);
        if (mainEntityType != null) {
            String inheritPath = mainEntityType.getInheritPath();
            if (HRStringUtils.isNotEmpty(inheritPath)) {
                result = inheritPath.contains(HRPI_HRPI_TIMEHISTPL_ID);
            }
        }
        return result;
    }

    /**
     * This helper is read only inside getEntityObj, at call time, so declaring it after the
     * methods does not change when it is initialized.
     */
    private final static HRBaseServiceHelper PERSONENTITYCONF_HEPLER = new HRBaseServiceHelper("hrpi_personentityconf");
}
