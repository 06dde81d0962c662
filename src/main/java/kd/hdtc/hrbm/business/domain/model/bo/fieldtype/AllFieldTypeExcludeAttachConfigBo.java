/*
 * Every field type of AllFieldTypeConfigBo except the attachment ones (attachment field and
 * attachment panel), for cases whose target form keeps no attachments.
 */
package kd.hdtc.hrbm.business.domain.model.bo.fieldtype;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrbm.business.common.metadatafield.handle.AttachmentPanelMetaDataFieldHandle;

/**
 * @desc: 除附件外所有字段配置
 */
public class AllFieldTypeExcludeAttachConfigBo extends AllFieldTypeConfigBo {

    private static final Set<String> ATTACH_TYPE_SET = ImmutableSet.of(
            FieldTypeEnum.ATTACHMENTFIELD.getType(),
            AttachmentPanelMetaDataFieldHandle.ATTACHMENT_PANEL_TYPE);

    @Override
    protected Set<String> getOtherSet() {
        return super.getOtherSet().stream()
                .filter(type -> !ATTACH_TYPE_SET.contains(type))
                .collect(ImmutableSet.toImmutableSet());
    }
}
