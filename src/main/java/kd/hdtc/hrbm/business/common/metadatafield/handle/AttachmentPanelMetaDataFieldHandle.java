/*
 * Attachment panel row (fieldtype "AttachmentPanelAp"). It is no field, so initBaseParam gives
 * null; initBasePanel adds an attachment panel container named after the row (propkey as number,
 * name, index) to the form's content panel, whose key is "contentpanel" on bill forms and
 * "conentpanel" on the others.
 */
package kd.hdtc.hrbm.business.common.metadatafield.handle;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ContainerParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;

/**
 * @desc: 附件面板处理器
 */
public class AttachmentPanelMetaDataFieldHandle implements IMetaDataFieldHandle {

    /**
     * 附件面板类型
     */
    public static final String ATTACHMENT_PANEL_TYPE = "AttachmentPanelAp";

    @Override
    public FieldParam initBaseParam(DynamicObject propDy) {
        return null;
    }

    @Override
    public void initBasePanel(DynamicObject propDy, MetadataGenParam metadataGenParam) {
        ContainerParam panel = new ContainerParam();
        panel.setNumber(propDy.getString("propkey"));
        panel.setName(propDy.getString("name"));
        panel.setType(ATTACHMENT_PANEL_TYPE);
        panel.setIndex(propDy.getInt("index"));
        BaseParam baseParam = metadataGenParam.getBaseParam();
        String modelType = baseParam == null ? null : baseParam.getModelType();
        panel.setParentNumber("BillFormModel".equals(modelType) ? "contentpanel" : "conentpanel");
        if (metadataGenParam.getContainerParamList() == null) {
            metadataGenParam.setContainerParamList(new ArrayList<>());
        }
        metadataGenParam.getContainerParamList().add(panel);
    }
}
