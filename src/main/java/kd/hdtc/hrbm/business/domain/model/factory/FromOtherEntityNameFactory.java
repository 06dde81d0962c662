/*
 * Maps the page's extension case string id to a function that builds an IFromOtherEntityNameBo,
 * which supplies the label of the import-from-other-entity action. The org case yields "从行政组织引入".
 * The many person, candidate and bill cases share "从人员信息引入". EXT_FIELD and CONTRACT_APPLY_FILED
 * pick the label from the model's business object number. Unknown cases yield an empty label.
 * Labels are loaded through ResManager only when the returned object is invoked.
 */
package kd.hdtc.hrbm.business.domain.model.factory;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrbm.business.domain.model.bo.IFromOtherEntityNameBo;
import kd.hdtc.hrbm.common.enums.ExtCaseEnum;
import kd.hdtc.hrbm.common.pojo.LogicEntityPageSourceParam;

/**
 * @desc: 获取其他来源名称
 */
public class FromOtherEntityNameFactory {

    /**
     * Each value receives the page parameter, but only the getNameBo entries use it. The lambdas
     * read BIZ_OBJ_NAME_MAP only when they run, so it does not matter that that map is initialized
     * after this one.
     */
    private static final Map<String, Function<LogicEntityPageSourceParam, IFromOtherEntityNameBo>> SERVICE_MAP = ImmutableMap.<String, Function<LogicEntityPageSourceParam, IFromOtherEntityNameBo>>builder()
            .put(ExtCaseEnum.ORG_BILL_EXT_FIELD.getStrId(), param -> () -> ResManager.loadKDString("从行政组织引入", "FormOtherEntityNameFactory_1", "hdtc-hrbm-business"))
            .put(ExtCaseEnum.PERSON_BILL_ADD_ENTRY.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.PERSON_BILL_EXT_FIELD.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.TRANSFERBLL_EXT_FIELD.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.PARTTIMEAPPLYBILL_EXT_FIELD.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.REGBASEBILL_EXT_FIELD.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.HSAS_EMPLOYEE_EXT_FIELD.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.CANDIDATE_EXT_FIELD.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.CANDIDATE_EXT_ENTITY.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.PERSON_BILL_ADD_EXT.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.BIZ_BILL_IMPORT_EXT.getStrId(), param -> getPersonImportName())
            .put(ExtCaseEnum.EXT_FIELD.getStrId(), param -> getNameBo(param))
            .put(ExtCaseEnum.CONTRACT_APPLY_FILED.getStrId(), param -> getNameBo(param))
            .build();

    private static IFromOtherEntityNameBo getPersonImportName() {
        return () -> ResManager.loadKDString("从人员信息引入", "FormOtherEntityNameFactory_2", "hdtc-hrbm-business");
    }

    /**
     * Only these two business object numbers have a label. Any other number makes getNameBo yield
     * "".
     */
    private static final Map<String, Supplier<String>> BIZ_OBJ_NAME_MAP = ImmutableMap.<String, Supplier<String>>builder()
            .put("homs_positionbill", () -> ResManager.loadKDString("从岗位引入", "FromOtherEntityNameFactory_101", "hdtc-hrbm-business"))
            .put("hlcm_contractapplybase", () -> ResManager.loadKDString("从合同档案引入", "FromOtherEntityNameFactory_102", "hdtc-hrbm-business"))
            .build();

    private static IFromOtherEntityNameBo getNameBo(LogicEntityPageSourceParam param) {
        return () -> {
            // bizobj.number is read each time the label is requested, not when generate runs, so
            // the label follows whatever business object the model currently holds.
            String bizObjNumber = param.getDataModel().getDataEntity().getString("bizobj.number");
            if (BIZ_OBJ_NAME_MAP.containsKey(bizObjNumber)) {
                return BIZ_OBJ_NAME_MAP.get(bizObjNumber).get();
            }
            return "";
        };
    }

    public static IFromOtherEntityNameBo generate(LogicEntityPageSourceParam logicEntityPageSourceParam) {
        if (SERVICE_MAP.containsKey(logicEntityPageSourceParam.getExtCaseStrValue())) {
            // apply builds a new name object on every call.
            return SERVICE_MAP.get(logicEntityPageSourceParam.getExtCaseStrValue()).apply(logicEntityPageSourceParam);
        }
        // An unmapped or null extension case gets a label that is always empty.
        return () -> "";
    }


}
