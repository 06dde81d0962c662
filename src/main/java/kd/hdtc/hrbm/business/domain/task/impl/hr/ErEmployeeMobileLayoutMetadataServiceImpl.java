/*
 * Generates mobile layout metadata for an embedded entity and records the result for later task
 * steps. doOperate reads the embed entity number from the shared TaskRunContext and the model
 * entity number from the run parameters. It fills a MetadataGenParam with base settings, header
 * operation buttons and card containers, and takes the field list from the source data
 * deserialized out of the run parameter JSON. It then calls the dynamic metadata service. On
 * success the generated number, id and version go into the operate result, and the number is
 * published to the context under "employeeMobileLayoutNumber".
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.NodeParam;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ContainerParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.pojo.metadata.OperationParam;

public class ErEmployeeMobileLayoutMetadataServiceImpl extends AbstractOperateService {

    /**
     * Resolved once per instance from ServiceFactory; doOperate uses it for its single generate
     * call.
     */
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    /**
     * 后缀
     */
    private static final String SUFFIX_FMOB = "fb";

    /**
     * 移动端布局模板
     */
    private static final String HRBM_EMP_MOB_LAYOUT_TPL = "hrbm_emp_mob_layout_tpl";

    /**
     * 卡片视图行的父容器标识
     */
    private static final String CARD_ROW_PANEL_PARENT_NUMBER = "cardview";

    /**
     * Kept as a constant because getOperationParams compares against it to drop the delete button
     * for single-line tables.
     */
    private static final String MOB_LAYOUT_OP_DELETE = "deletehspm";

    /**
     * Fills the caption map for the four header operations. Field initializers run before this
     * body, so the map already exists here. Each key must match an entry in MOB_LAYOUT_OP_LIST, or
     * that button gets a null name.
     */
    public ErEmployeeMobileLayoutMetadataServiceImpl() {
        MOB_LAYOUT_OP_MAP.put("close", ResManager.loadKDString("取消", "PersonInfoMetadataNewServiceImpl_3", "hdtc-hrbm-business"));
        MOB_LAYOUT_OP_MAP.put("abandonhspm", ResManager.loadKDString("放弃", "PersonInfoMetadataNewServiceImpl_2", "hdtc-hrbm-business"));
        MOB_LAYOUT_OP_MAP.put(MOB_LAYOUT_OP_DELETE, ResManager.loadKDString("删除", "PersonInfoMetadataNewServiceImpl_1", "hdtc-hrbm-business"));
        MOB_LAYOUT_OP_MAP.put("savehspm", ResManager.loadKDString("保存", "PersonInfoMetadataNewServiceImpl_0", "hdtc-hrbm-business"));
    }

    /**
     * Sets the order in which the header buttons are created: close, abandon, delete, save.
     */
    private static final List<String> MOB_LAYOUT_OP_LIST = Arrays.asList("close", "abandonhspm", MOB_LAYOUT_OP_DELETE, "savehspm");

    private Map<String, String> MOB_LAYOUT_OP_MAP = new HashMap<>();

    /**
     * bizUnitId
     */
    private static final String BIZ_UNIT_ID = "4KT6BALK4MCA";

    /**
     * getOperationParams prefixes each operation key with this to form the button key, so
     * "savehspm" becomes "btn_savehspm".
     */
    private static final String BTN_PREFIX = "btn_";

    /**
     * Cache for getSourceParam; it stays null until the first call deserializes the run
     * parameters.
     */
    private MetadataGenParam sourceParam;

    @Override
    public void init(OperateBo operateBo) {
        super.init(operateBo);
    }

    @Override
    public OperateResultBo operate(Map<String, Object> runParamMap) {
        return super.operate(runParamMap);
    }

    @Override
    protected void doOperate() {
        //1.组装移动端布局参数
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        // A step that runs earlier must have put "EmbedEntityNumber" into the task context; if it
        // is missing, the substring call below fails.
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");

        // Everything after the last underscore is replaced by the suffix, so "abc_def_ghi" becomes
        // "abc_def_fb". A number with no underscore makes substring(0, -1) throw.
        String embedEntityNumber = TaskRunContext.get().getContextValue("EmbedEntityNumber");
        // 配置布局编码
        baseParam.setMetadataNumber(embedEntityNumber.substring(0, embedEntityNumber.lastIndexOf("_")) + "_" + SUFFIX_FMOB);
        // 取的是实体的名称
        String metaEntityName = EntityMetadataCache.getDataEntityType(modelEntityNumber).getDisplayName().getLocaleValue();
        // The display name comes from the model entity, not from the embed entity, so the layout
        // shows the business model's localized name.
        baseParam.setMetadataName(metaEntityName);
        // 取得是模板的父级ID
        baseParam.setParentId(MetadataDao.getIdByNumber(HRBM_EMP_MOB_LAYOUT_TPL, MetaCategory.Form));
        // This is set to an empty string, not left null; the entity link comes from setEntityId
        // below.
        baseParam.setRefEntityNumber("");
        baseParam.setBizUnitId(BIZ_UNIT_ID);
        baseParam.setType(MetadataGenTypeEnum.MOBILE_LAYOUT_METADATA);
        baseParam.setModelType("MobileBillFormModel");
        baseParam.setAppId("hspm");
        // 配置实体ID
        baseParam.setEntityId(MetadataDao.getIdByNumber(embedEntityNumber, MetaCategory.Entity));

        // 设置需要显示的字段
        metadataGenParam.setMobileLayoutShowFieldList(getMobileLayoutShowFieldList());
        // 设置默认的头部操作按钮
        List<OperationParam> operationParamList = getOperationParams();
        metadataGenParam.setOperationParamList(operationParamList);
        // Returns an empty list for single-line tables, so those layouts get no card containers.
        metadataGenParam.setContainerParamList(getContainerParamList());

        //设置字段
        MetadataGenParam sourceParam = getSourceParam();
        List<FieldParam> fieldParamList = sourceParam.getFieldParamList();
        // The service throws on failure, so the result and context updates below only happen for a
        // successful generation.
        metadataGenParam.setFieldParamList(fieldParamList);

        //2.生成移动端布局
        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);

        //3.组装信息
        if (!result.isSuccess()) {
            //元数据组装移动端布局失败
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        //放入返回值
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
        //保存为上下文变量
        TaskRunContext.get().addContextValue(Collections.singletonMap("employeeMobileLayoutNumber", result.getEntityNumber()));
    }

    private List<ContainerParam> getContainerParamList() {
        // Unboxing requires "isSingleLineTable" to be present in the run parameters; a missing key
        // throws a NullPointerException.
        boolean isSingleLineTable = (boolean) getRunParamMap().get("isSingleLineTable");
        List<ContainerParam> containerParamList = new ArrayList<>();
        if (isSingleLineTable) {
            return containerParamList;
        }
        ContainerParam cardRowPanelParam = new ContainerParam();
        cardRowPanelParam.setName(ResManager.loadKDString("卡片视图行", "ErEmployeeMobileLayoutMetadataServiceImpl_0",
            "hdtc-hrdbs-business"));
        // The container number is prefixed with the ISV id and an underscore, for example id "abc"
        // gives "abc_cardviewrow". The flex panel below refers to it as its parent.
        cardRowPanelParam.setNumber(ISVServiceHelper
                .getISVInfo().getId() +
            "_" + "cardviewrow");
        cardRowPanelParam.setType("CardRowPanelAp");
        cardRowPanelParam.setParentNumber(CARD_ROW_PANEL_PARENT_NUMBER);
        // Index 999 places the container after the existing children of the parent container.
        cardRowPanelParam.setIndex(999);
        Map<String, Object> cardRowPanelRuleContainerMap = new HashMap<>();
        cardRowPanelRuleContainerMap.put("Wrap", false);
        cardRowPanelRuleContainerMap.put("BackColor", "#fff");
        cardRowPanelRuleContainerMap.put("AlignItems", "stretch");
        cardRowPanelRuleContainerMap.put("Direction", "column");
        cardRowPanelRuleContainerMap.put("Grow", 0);
        cardRowPanelRuleContainerMap.put("Shrink", 0);
        // A fresh style map is built on each call, so the two containers never share mutable
        // nested maps.
        cardRowPanelRuleContainerMap.put("Style", this.getCardRowPanelStyleMap());
        cardRowPanelRuleContainerMap.put("Height", "auto");
        cardRowPanelParam.setContainerRuleMap(cardRowPanelRuleContainerMap);
        containerParamList.add(cardRowPanelParam);

        ContainerParam cardFlexPanelParam = new ContainerParam();
        cardFlexPanelParam.setName(ResManager.loadKDString("卡片布局容器", "ErEmployeeMobileLayoutMetadataServiceImpl_1",
            "hdtc-hrdbs-business"));
        cardFlexPanelParam.setNumber(
            ISVServiceHelper
                .getISVInfo().getId() +
                "_" + "cardflexpanelap1");
        cardFlexPanelParam.setType("CardFlexPanelAp");
        // This nests the flex panel inside the card row panel just created. The row panel must
        // therefore be added to the list first, which is the order used here.
        cardFlexPanelParam.setParentNumber(cardRowPanelParam.getNumber());
        cardFlexPanelParam.setIndex(999);
        Map<String, Object> cardFlexPanelRuleContainerMap = new HashMap<>();
        cardFlexPanelRuleContainerMap.put("Wrap", false);
        cardFlexPanelRuleContainerMap.put("BackColor", "#f8f8f8");
        cardFlexPanelRuleContainerMap.put("AlignItems", "stretch");
        cardFlexPanelRuleContainerMap.put("Direction", "column");
        cardFlexPanelRuleContainerMap.put("Grow", 0);
        cardFlexPanelRuleContainerMap.put("Shrink", 0);
        cardFlexPanelRuleContainerMap.put("Style", this.getCardFlexPanelStyleMap());
        cardFlexPanelRuleContainerMap.put("Width", "100%");
        cardFlexPanelParam.setContainerRuleMap(cardFlexPanelRuleContainerMap);
        containerParamList.add(cardFlexPanelParam);

        return containerParamList;
    }

    /**
     * Builds the nested style structure for the flex panel: a 1px light bottom border, plus top,
     * right and bottom padding. Each nested map carries a "_Type_" tag naming its kind, and border
     * values are written as width_style_color.
     */
    protected Map<String, Object> getCardFlexPanelStyleMap() {
        Map<String, Object> styleMap = Maps.newHashMap();
        styleMap.put("_Type_", "Style");
        Map<String, Object> borderMap = Maps.newHashMap();
        borderMap.put("_Type_", "Border");
        borderMap.put("Bottom", "1px_solid_#e5e5e5");
        styleMap.put("Border", borderMap);
        Map<String, Object> paddingMap = Maps.newHashMap();
        paddingMap.put("_Type_", "Padding");
        paddingMap.put("Top", "13px");
        paddingMap.put("Right", "12px");
        paddingMap.put("Bottom", "11px");
        styleMap.put("Padding", paddingMap);
        return styleMap;
    }

    /**
     * Builds the row panel style: all four borders have zero width, and there is padding on every
     * side. It uses the same "_Type_" tagging and width_style_color format as the flex panel
     * style.
     */
    protected Map<String, Object> getCardRowPanelStyleMap() {
        Map<String, Object> styleMap = Maps.newHashMap();
        styleMap.put("_Type_", "Style");
        Map<String, Object> borderMap = Maps.newHashMap();
        borderMap.put("_Type_", "Border");
        borderMap.put("Left", "0px_solid_#000000");
        borderMap.put("Top", "0px_solid_#e6e6e6");
        borderMap.put("Right", "0px_solid_#e6e6e6");
        borderMap.put("Bottom", "0px_solid_#000000");
        styleMap.put("Border", borderMap);
        Map<String, Object> paddingMap = Maps.newHashMap();
        paddingMap.put("_Type_", "Padding");
        paddingMap.put("Left", "12px");
        paddingMap.put("Top", "5px");
        paddingMap.put("Right", "12px");
        paddingMap.put("Bottom", "5px");
        styleMap.put("Padding", paddingMap);
        return styleMap;
    }

    /**
     * Takes the numbers of the source fields in their original order, so every generated field is
     * also listed as shown on the mobile layout.
     */
    private List<String> getMobileLayoutShowFieldList() {
        MetadataGenParam sourceParam = getSourceParam();
        List<FieldParam> fieldParamList = sourceParam.getFieldParamList();
        return fieldParamList.stream().map(NodeParam::getNumber).collect(Collectors.toList());
    }

    private List<OperationParam> getOperationParams() {

        List<OperationParam> newOperationParamList = new ArrayList<>();
        // For single-line tables the delete operation is skipped, which leaves three buttons:
        // close, abandon and save.
        boolean isSingleLineTable = (boolean) getRunParamMap().get("isSingleLineTable");
        MOB_LAYOUT_OP_LIST.forEach(opKey -> {

            if (isSingleLineTable && (opKey.equals(MOB_LAYOUT_OP_DELETE))) {
                return;
            }

            OperationParam newOperationParam = new OperationParam();
            // Each call generates new ids, so two runs never produce matching operation ids.
            newOperationParam.setId(ID.genStringId());
            newOperationParam.setType("Operation");
            newOperationParam.setOperationType(opKey);
            newOperationParam.setKey(BTN_PREFIX + opKey);
            newOperationParam.setName(MOB_LAYOUT_OP_MAP.get(opKey));
            newOperationParamList.add(newOperationParam);
        });
        return newOperationParamList;
    }

    /**
     * Deserializes the whole run parameter JSON into RunParamBo only on the first call and caches
     * the source data. Later calls return that same object, even if the run parameters change
     * afterwards.
     */
    protected final MetadataGenParam getSourceParam() {
        if (sourceParam == null) {
            RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(), RunParamBo.class);
            sourceParam = bo.getSourceData();
        }
        return sourceParam;
    }

    /**
     * Only the base rollback runs; this class adds no undo step of its own for the generated
     * layout.
     */
    @Override
    public OperateResultBo rollback(String runParamStr) {
        return super.rollback(runParamStr);
    }

    /**
     * getContainerParamList and getOperationParams both read "isSingleLineTable" from this map.
     */
    @Override
    public Map<String, Object> getRunParamMap() {
        return super.getRunParamMap();
    }

    @Override
    public String getRunParamStrByKey(String key) {
        return super.getRunParamStrByKey(key);
    }

    @Override
    public String getRunParamStr() {
        return super.getRunParamStr();
    }

    @Override
    public OperateResultBo getOperateResultBo() {
        return super.getOperateResultBo();
    }

    @Override
    public OperateBo getOperateBo() {
        return super.getOperateBo();
    }
}
