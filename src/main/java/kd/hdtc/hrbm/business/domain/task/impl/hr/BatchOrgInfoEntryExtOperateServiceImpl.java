/*
 * Targets the entry entryentity_info of homs_orgbatchchgbill for generated extension fields and
 * prefixes each field number with "info_".
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import kd.hdtc.hrbm.business.domain.task.impl.AbstractOtherEntryExtOperateService;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;

/**
 * 组织批量调整-批量修改页签-动态实体生成服务。
 */
public class BatchOrgInfoEntryExtOperateServiceImpl extends AbstractOtherEntryExtOperateService {

    private static final String ENTITY_NUMBER = "homs_orgbatchchgbill";

    @Override
    protected String getEntityNumber() {
        return ENTITY_NUMBER;
    }

    @Override
    protected String getEntryEntityNumber() {
        return "entryentity_info";
    }
    
    @Override
    protected void fillFieldParam(final FieldParam fieldParam) {
        super.fillFieldParam(fieldParam);
        // Applied after the superclass fills the field, so a number it leaves as "name" becomes
        // "info_name".
        fieldParam.setNumber("info_" + fieldParam.getNumber());
    }
}
