/*
 * Builds the run parameters of the cadre roster case. The case rule's "primaryKey" names a cadre
 * report configuration (hrbm_modcadrereport); its business model gives the roster relation entity
 * number, which SnapCadreRosterHelper derives and records on first use, and its snapshot
 * properties become the fields to generate, through the field handles. The inherited callback
 * marks the case management record done; nothing else is left to record after the run.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle.sihc;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.AbstractCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IModifyCadreReportEntityService;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.SnapCadreRosterHelper;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.JsonUtils;

/**
 * 干部花名册关系实体解析
 */
public class SnapCadreRosterRuleHandle extends AbstractCaseRuleHandle {

    private final IModifyCadreReportEntityService modifyCadreReportService = ServiceFactory.getService(IModifyCadreReportEntityService.class);

    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {
        // 案例规则的primaryKey为干部报表配置id
        long modCadreReportId = getCaseDataId(caseManageData);
        DynamicObject modCadreReportObj = modifyCadreReportService.getModifyCadreReportById(modCadreReportId);
        // 快照属性生成花名册关系实体字段
        List<DynamicObject> snapPropList = new ArrayList<>();
        for (DynamicObject entryObj : modCadreReportObj.getDynamicObjectCollection("entryentity_snap")) {
            snapPropList.add(entryObj.getDynamicObject("snapprop"));
        }
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        fillMetadataGenFieldParam(metadataGenParam, snapPropList);

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("primaryKey", modCadreReportId);
        result.put("rosterEntityNumber", SnapCadreRosterHelper.getSnapCadreRosterEntityNumber(modCadreReportObj.getString("bizmodel.number")));
        result.put("data", metadataGenParam);
        return JsonUtils.toStr(result);
    }

    @Override
    public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
    }
}
