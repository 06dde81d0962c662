/*
 * Builds the container definitions that place an embedded form into a parent form layout, and the
 * parameters the embedded form is shown with. getContainerParamList creates a flex panel under
 * "flexpanelap" and puts an embed-form container inside it. The embedded form number comes from
 * the "mPCLayoutNumber" context value that ErManPCLayoutMetadataServiceImpl publishes, so that
 * step must run first. getShowParamMap extends the base parameters with form references and join
 * fields, and switches between single-record and list display using the "isSingleLineTable" run
 * parameter.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.common.pojo.metadata.ContainerParam;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class ErManFileEmbedOperateServiceImpl extends AbstractEmbedOperateService {

    /**
     * 单据模型标识
     */
    private static final String ERMAN_ENTITY_NUMBER = "hspm_ermanfilereform";

    /**
     * 父容器标识
     */
    private static final String PARENT_CONTAINER_NUMBER = "flexpanelap";

    private static final String EMBED_CONTAINER_PREFIX = "embedformap_";

    @Override
    protected List<ContainerParam> getContainerParamList(String metaDataNumber) {
        List<ContainerParam> containerParamList = Lists.newArrayListWithCapacity(8);
        // This is null unless the PC layout step has already run in the same task context.
        String embedEntityNumber = TaskRunContext.get().getContextValue("mPCLayoutNumber");

        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
        // Both containers use the model form's localized name as their caption.
        FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(modelEntityNumber);

        // 设置原单据标识容器
        ContainerParam flexContainerParam = new ContainerParam();
        flexContainerParam.setName(parentFormMetadata.getName().getLocaleValue());
        // The embed container below uses this same string as its parent number, so the two must be
        // built from the same expression.
        flexContainerParam.setNumber("n_extinfo_" + getBizMetaDataNumber(metaDataNumber));
        flexContainerParam.setType("FlexPanelAp");
        flexContainerParam.setParentNumber(PARENT_CONTAINER_NUMBER);
        flexContainerParam.setIndex(999);
        flexContainerParam.setCollapsible(false);
        Map<String, Object> flexContainerMap = new HashMap<>();
        flexContainerMap.put("Shrink", 0);
        flexContainerParam.setContainerRuleMap(flexContainerMap);
        containerParamList.add(flexContainerParam);

        // 设置嵌入单据容器
        ContainerParam embedContainerParam = new ContainerParam();
        embedContainerParam.setName(parentFormMetadata.getName().getLocaleValue());
        // The prefix plus the business metadata number gives each embedded form its own container
        // key.
        embedContainerParam.setNumber(EMBED_CONTAINER_PREFIX + getBizMetaDataNumber(metaDataNumber));
        embedContainerParam.setType("EmbedFormAp");
        embedContainerParam.setParentNumber("n_extinfo_" + getBizMetaDataNumber(metaDataNumber));
        embedContainerParam.setIndex(999);
        embedContainerParam.setCollapsible(true);
        Map<String, Object> embedContainerMap = new HashMap<>();
        embedContainerMap.put("Shrink", 0);
        // The show parameters tie the container to the generated PC layout form and the entity
        // being embedded.
        embedContainerMap.put("ShowParam", getShowParamMap(metaDataNumber, embedEntityNumber));
        embedContainerMap.put("Style", getStyleMap());
        embedContainerMap.put("Width", "100%");
        embedContainerMap.put("Inherit", true);
        embedContainerMap.put("ShowDesign", true);
        embedContainerParam.setContainerRuleMap(embedContainerMap);
        containerParamList.add(embedContainerParam);

        return containerParamList;
    }

    /**
     * Overrides the base hook so this subclass reports the hspm_ermanfilereform form number.
     */
    @Override
    protected String getErManFileEntityNumber() {
        return ERMAN_ENTITY_NUMBER;
    }

    @Override
    protected Map<String, Object> getShowParamMap(String metaDataNumber, String embedEntityNumber) {
        Map<String, Object> showParamMap = super.getShowParamMap(metaDataNumber, embedEntityNumber);
        // Unboxing fails with a NullPointerException if "isSingleLineTable" is absent from the run
        // parameters.
        boolean isSingleLineTable = (boolean)getRunParamMap().get("isSingleLineTable");
        // The form id is looked up by number in the Form category, so the PC layout form must
        // already be saved.
        showParamMap.put("RefFormId",
            MetadataDao.getIdByNumber(embedEntityNumber, MetaCategory.Form));
        showParamMap.put("_Type_", "EmbedFormShowParam");
        showParamMap.put("RefFormNumber", embedEntityNumber);
        showParamMap.put("RefEntityNumber", TaskRunContext.get().getContextValue("EmbedEntityNumber"));
        showParamMap.put("RefModelType", "BaseFormModel");
        showParamMap.put("LeftJoinField", getLeftJoinField());
        showParamMap.put("RightJoinField", getRightJoinField());
        // A single-line table shows one embedded record, with an empty area when there is no data.
        // Otherwise the filter is applied and rows are displayed as a list, with a list also used
        // when there is no data.
        if (isSingleLineTable) {
            showParamMap.put("NoDataPolicy", "empty");
        } else {
            showParamMap.put("Filter", getShowParamFilter());
            showParamMap.put("NoDataPolicy", "list");
            showParamMap.put("ShowType", "list");
        }
        return showParamMap;
    }

    @Override
    protected Map<String, Object> getStyleMap() {
        Map<String, Object> styleMap = Maps.newHashMap();
        styleMap.put("_Type_", "Style");
        Map<String, Object> borderMap = Maps.newHashMap();
        borderMap.put("_Type_", "Border");
        borderMap.put("Right", "10px_solid_#E2E7EF");
        borderMap.put("Bottom", "10px_solid_#E2E7EF");
        styleMap.put("Border", borderMap);
        return styleMap;
    }
}
