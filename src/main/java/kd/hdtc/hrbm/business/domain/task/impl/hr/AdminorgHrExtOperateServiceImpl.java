/*
 * Configures extension fields for haos_adminorghr in container fs_baseinfo, and points multi-value
 * and attachment fields at the storage columns of the same-numbered properties of
 * haos_adminorgdetail.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.hdtc.hrbm.business.domain.task.impl.AbstractOtherExtOperateService;
import kd.hdtc.hrdbs.business.domain.metadata.impl.util.MetadataUtils;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;

public class AdminorgHrExtOperateServiceImpl extends AbstractOtherExtOperateService {

  private static final String ENTITY_NUMBER = "haos_adminorghr";
  private static final String HAOS_ADMINORGDETAIL = "haos_adminorgdetail";
  private static final String CONTAINER_NUMBER = "fs_baseinfo";
  /**
   * Loaded on the first fillFieldParam call and reused by this instance afterwards.
   */
  private DataEntityPropertyCollection adminorgDetailProperties = null;

  @Override
  protected String entityNumber() {
    return ENTITY_NUMBER;
  }

  @Override
  protected String containerNumber() {
    return CONTAINER_NUMBER;
  }

  @Override
  protected void fillFieldParam(FieldParam fieldParam) {
    super.fillFieldParam(fieldParam);
    if (adminorgDetailProperties == null) {
      adminorgDetailProperties =
          MetadataUtils.getMainEntityType(HAOS_ADMINORGDETAIL).getProperties();
    }
    // Types compare case-insensitively; for example a MulPersonField numbered "x" takes the alias
    // of haos_adminorgdetail's property "x" as its table field, while other types, or numbers
    // without such a property, keep what the superclass set.
    if ("MulBasedataField".equalsIgnoreCase(fieldParam.getType())
        || "MulHisModelBasedataField".equalsIgnoreCase(fieldParam.getType())
        || "MulPersonField".equalsIgnoreCase(fieldParam.getType())
        || "AttachmentField".equalsIgnoreCase(fieldParam.getType())) {
      IDataEntityProperty property =
          adminorgDetailProperties.get(fieldParam.getNumber());
      if (property != null) {
        fieldParam.setTableField(property.getAlias());
      }
    }
  }
}
