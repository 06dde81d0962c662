/*
 * Targets the entry entryentity_add of homs_orgbatchchgbill for generated extension fields and
 * prefixes each field number with "add_".
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import kd.hdtc.hrbm.business.domain.task.impl.AbstractOtherEntryExtOperateService;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;

/**
 * 组织批量调整-批量新增页签-动态实体生成服务。
 */
public class BatchOrgAddEntryExtOperateServiceImpl extends AbstractOtherEntryExtOperateService {

    private static final String ENTITY_NUMBER = "homs_orgbatchchgbill";

    @Override
    protected String getEntityNumber() {
        return ENTITY_NUMBER;
    }

    @Override
    protected String getEntryEntityNumber() {
        return "entryentity_add";
    }

    @Override
    protected void fillFieldParam(final FieldParam fieldParam) {
        super.fillFieldParam(fieldParam);
        // Applied after the superclass fills the field, so a number it leaves as "name" becomes
        // "add_name".
        fieldParam.setNumber("add_" + fieldParam.getNumber());
        
    }
}
