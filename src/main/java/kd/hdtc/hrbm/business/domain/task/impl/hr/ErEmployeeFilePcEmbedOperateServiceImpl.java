/*
 * Builds the PC containers that embed a form into the employee file reform page.
 * getContainerParamList creates a non-collapsible FlexPanelAp under "flexpanelap" and a
 * collapsible EmbedFormAp nested in it, both named from the form of the given metadata number. The
 * embed container's show parameters come from getShowParamMap, which adds join fields, a filter
 * and a no-data policy based on the "isSingleLineTable" run parameter. getStyleMap overrides the
 * base style with right and bottom borders, and getErManFileEntityNumber names the form the
 * containers are added to.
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

/**
 * 员工花名册嵌入节点操作服务-PC端嵌入
 */
public class ErEmployeeFilePcEmbedOperateServiceImpl extends AbstractEmbedOperateService {

    private static final String ERMAN_ENTITY_NUMBER = "hspm_myermanfilereform";

    private static final String PARENT_CONTAINER_PREFIX = "flexpanelap";

    private static final String EMBED_CONTAINER_PREFIX = "embedformap_";

    @Override
    protected List<ContainerParam> getContainerParamList(String metaDataNumber) {
        List<ContainerParam> containerParamList = Lists.newArrayListWithCapacity(8);

        // Only the "EmbedEntityNumber" context value is read here, and it serves as both the shown
        // form and the referenced entity.
        String embedEntityNumber = TaskRunContext.get().getContextValue("EmbedEntityNumber");

        // The container name comes from the metadata number passed in, not from a context value as
        // on mobile.
        FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(metaDataNumber);
        final ContainerParam flexContainerParam = new ContainerParam();
        flexContainerParam.setName(parentFormMetadata.getName().getLocaleValue());
        // The flex panel number, such as "n_extinfo_abc", is repeated as the embed container's
        // parent number, so the two strings must be kept in step.
        flexContainerParam.setNumber("n_extinfo_" + this.getBizMetaDataNumber(metaDataNumber));
        flexContainerParam.setType("FlexPanelAp");
        flexContainerParam.setParentNumber(PARENT_CONTAINER_PREFIX);
        flexContainerParam.setIndex(999);
        flexContainerParam.setCollapsible(false);
        final Map<String, Object> flexContainerMap = new HashMap<>();
        flexContainerMap.put("Shrink", 0);
        flexContainerParam.setContainerRuleMap(flexContainerMap);
        containerParamList.add(flexContainerParam);

        final ContainerParam embedContainerParam = new ContainerParam();
        embedContainerParam.setName(parentFormMetadata.getName().getLocaleValue());
        embedContainerParam.setNumber(EMBED_CONTAINER_PREFIX + this.getBizMetaDataNumber(metaDataNumber));
        embedContainerParam.setType("EmbedFormAp");
        embedContainerParam.setParentNumber("n_extinfo_" + this.getBizMetaDataNumber(metaDataNumber));
        embedContainerParam.setIndex(999);
        embedContainerParam.setCollapsible(true);
        final Map<String, Object> embedContainerMap = new HashMap<>();
        embedContainerMap.put("Shrink", 0);
        embedContainerMap.put("BackColor", "#ffffff");
        // The same number is passed for both arguments, so RefEntityNumber and RefFormNumber end
        // up equal.
        embedContainerMap.put("ShowParam", getShowParamMap(embedEntityNumber, embedEntityNumber));
        embedContainerMap.put("Style", getStyleMap());
        embedContainerMap.put("Width", "100%");
        embedContainerParam.setContainerRuleMap(embedContainerMap);
        containerParamList.add(embedContainerParam);

        return containerParamList;
    }

    @Override
    protected String getErManFileEntityNumber() {
        return ERMAN_ENTITY_NUMBER;
    }

    @Override
    protected Map<String, Object> getShowParamMap(String metaDataNumber, String embedEntityNumber) {
        final Map<String, Object> showParamMap = super.getShowParamMap(metaDataNumber, embedEntityNumber);
        boolean isSingleLineTable = (boolean) getRunParamMap().get("isSingleLineTable");
        // The id is resolved in the Form metadata category and used as RefFormId.
        showParamMap.put("RefFormId", MetadataDao.getIdByNumber(embedEntityNumber, MetaCategory.Form));
        showParamMap.put("_Type_", "EmbedFormShowParam");
        showParamMap.put("RefFormNumber", embedEntityNumber);
        showParamMap.put("RefEntityNumber", metaDataNumber);
        showParamMap.put("RefModelType", "BaseFormModel");
        showParamMap.put("Filter", getShowParamFilter());
        showParamMap.put("LeftJoinField", getLeftJoinField());
        showParamMap.put("RightJoinField", getRightJoinField());
        // Only the list mode sets a blank form, so a single-line table relies on the "empty"
        // policy alone.
        if (isSingleLineTable) {
            showParamMap.put("NoDataPolicy", "empty");
        } else {
            showParamMap.put("NoDataPolicy", "list");
            showParamMap.put("ShowType", "list");
            showParamMap.put("BlankFormId", "4IU83/CSP4F=");
            showParamMap.put("BlankFormNumber", "test_tdcs_nodatashow");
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
