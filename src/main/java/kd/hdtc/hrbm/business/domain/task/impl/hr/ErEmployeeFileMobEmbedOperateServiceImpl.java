/*
 * Builds the mobile layout containers that embed a form into a tab page of the employee file
 * mobile form. getContainerParamList reads two entity numbers from the current TaskRunContext and
 * returns two linked containers: a TabPageAp under "tabap" and an EmbedFormAp placed inside it.
 * The embed container's show parameters come from getShowParamMap, which extends the base map with
 * join fields, a filter and a no-data policy taken from the run parameters. getTabPageStyleMap
 * supplies the shared bottom-margin style, and getErManFileEntityNumber tells the base class which
 * form receives the containers.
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
 * @description: 员工花名册移动端嵌入节点操作服务-实现类
 */
public class ErEmployeeFileMobEmbedOperateServiceImpl extends AbstractEmbedOperateService {

    /**
     * Form number returned to the base class as the target that receives the tab page and embedded
     * form.
     */
    private static final String ERMAN_ENTITY_NUMBER = "hspm_ermanfilemob";
    /**
     * Tab page numbers are built as this prefix, an underscore and the business metadata number,
     * and the embed container reuses the same string as its parent.
     */
    private static final String FLEX_CONTAINER_PREFIX = "tabpage";
    private static final String EMBED_CONTAINER_PREFIX = "embed_";
    /**
     * 构造标签页及嵌入表单容器参数集合
     */
    @Override
    protected List<ContainerParam> getContainerParamList(String metaDataNumber) {
        // Only two entries are ever added, so the capacity of 8 just leaves room.
        List<ContainerParam> containerParamList = Lists.newArrayListWithCapacity(8);

        // The "employeeMobileLayoutNumber" context value becomes the form shown inside the embed,
        // while "EmbedEntityNumber" becomes the model entity below; both must have been set on
        // this thread's TaskRunContext before this runs.
        String embedEntityNumber = TaskRunContext.get().getContextValue("employeeMobileLayoutNumber");
        String modelEntityNumber = TaskRunContext.get().getContextValue("EmbedEntityNumber");

        // The model entity's form supplies the display name for both containers, so a number with
        // no form metadata leaves nothing to name them with.
        FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(modelEntityNumber);
        // 标签页元数据Number
        final ContainerParam flexContainerParam = new ContainerParam();
        flexContainerParam.setName(parentFormMetadata.getName().getLocaleValue());
        // With a business number of "abc" this gives "tabpage_abc", which the embed container
        // later names as its parent.
        flexContainerParam.setNumber(FLEX_CONTAINER_PREFIX + "_" + this.getBizMetaDataNumber(metaDataNumber));
        // TabPageAp
        flexContainerParam.setType("TabPageAp");
        flexContainerParam.setParentNumber("tabap");
        // Index 999 on both containers is meant to place them after existing siblings.
        flexContainerParam.setIndex(999);

        final Map<String, Object> flexContainerMap = new HashMap<>();
        flexContainerMap.put("Style", getTabPageStyleMap());
        flexContainerMap.put("Radius", "5px");
        flexContainerParam.setContainerRuleMap(flexContainerMap);
        containerParamList.add(flexContainerParam);

        // 嵌入表单容器元数据Number
        final ContainerParam embedContainerParam = new ContainerParam();
        embedContainerParam.setName(parentFormMetadata.getName().getLocaleValue());
        embedContainerParam.setNumber(EMBED_CONTAINER_PREFIX + this.getBizMetaDataNumber(metaDataNumber));
        // EmbedFormAp
        embedContainerParam.setType("EmbedFormAp");
        // Must match the tab page number built above exactly, or the embedded form is not nested
        // inside the new tab page.
        embedContainerParam.setParentNumber(FLEX_CONTAINER_PREFIX + "_" + this.getBizMetaDataNumber(metaDataNumber));
        embedContainerParam.setIndex(999);
        final Map<String, Object> embedContainerMap = new HashMap<>();
        embedContainerMap.put("Shrink", 0);
        // The model entity becomes RefEntityNumber and the mobile layout becomes RefFormNumber in
        // the show parameters.
        embedContainerMap.put("ShowParam", getShowParamMap(modelEntityNumber, embedEntityNumber));
        embedContainerMap.put("Style", getTabPageStyleMap());
        embedContainerMap.put("Radius", "10px");
        embedContainerMap.put("ShowDesign", true);
        embedContainerParam.setContainerRuleMap(embedContainerMap);
        containerParamList.add(embedContainerParam);

        return containerParamList;
    }
    /**
     * 获取Show参数
     *
     * @param metaDataNumber  业务模型number
     * @param embedEntityNumber 嵌入列表number
     * @return Show参数
     */
    @Override
    protected Map<String, Object> getShowParamMap(String metaDataNumber, String embedEntityNumber) {
        final Map<String, Object> showParamMap = super.getShowParamMap(metaDataNumber, embedEntityNumber);
        // The cast unboxes the run parameter, so a missing "isSingleLineTable" key throws a
        // NullPointerException here.
        boolean isSingleLineTable = (boolean) getRunParamMap().get("isSingleLineTable");
        // The form id is looked up by number in the Form metadata category, as in the PC versions.
        showParamMap.put("RefFormId", MetadataDao.getIdByNumber(embedEntityNumber, MetaCategory.Form));
        showParamMap.put("_Type_", "EmbedFormShowParam");
        showParamMap.put("RefFormNumber", embedEntityNumber);
        showParamMap.put("RefEntityNumber", metaDataNumber);
        showParamMap.put("RefModelType", "MobileBillFormModel");
        showParamMap.put("Filter", getShowParamFilter());
        showParamMap.put("LeftJoinField", getLeftJoinField());
        showParamMap.put("RightJoinField", getRightJoinField());
        // On mobile the blank form is always set, whichever no-data policy is chosen below.
        showParamMap.put("BlankFormId", "4K+LQF5AMBLK");
        showParamMap.put("BlankFormNumber", "test_tdcs_nodatamobile");
        // A single-line table shows an empty embed when there is no data; otherwise the embed is
        // shown as a list.
        if (isSingleLineTable) {
            showParamMap.put("NoDataPolicy", "empty");
        } else {
            showParamMap.put("NoDataPolicy", "list");
            showParamMap.put("ShowType", "list");
        }
        return showParamMap;
    }

    /**
     * One fresh map is built per call, so the tab page and the embed container each hold their own
     * style instance with a 10px bottom margin.
     */
    protected Map<String, Object> getTabPageStyleMap() {
        Map<String, Object> styleMap = Maps.newHashMap();
        styleMap.put("_Type_", "Style");
        Map<String, Object> marginMap = Maps.newHashMap();
        marginMap.put("_Type_", "Margin");
        marginMap.put("Bottom", "10px");
        styleMap.put("Margin", marginMap);
        return styleMap;
    }

    @Override
    protected String getErManFileEntityNumber() {
        return ERMAN_ENTITY_NUMBER;
    }
}
