/*
 * Targets the entry entryentity_parent of homs_orgbatchchgbill for generated extension fields and
 * prefixes each field number with "parent_".
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import kd.hdtc.hrbm.business.domain.task.impl.AbstractOtherEntryExtOperateService;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;

/**
 * 组织批量调整-上级批量调整页签-动态实体生成服务。
 */
public class BatchOrgParentEntryExtOperateServiceImpl extends AbstractOtherEntryExtOperateService {

    private static final String ENTITY_NUMBER = "homs_orgbatchchgbill";

    @Override
    protected String getEntityNumber() {
        return ENTITY_NUMBER;
    }

    @Override
    protected String getEntryEntityNumber() {
        return "entryentity_parent";
    }

    @Override
    protected void fillFieldParam(final FieldParam fieldParam) {
        super.fillFieldParam(fieldParam);
        // Applied after the superclass fills the field, so a number it leaves as "name" becomes
        // "parent_name".
        fieldParam.setNumber("parent_" + fieldParam.getNumber());
    }
}
