/*
 * Generates extended entry metadata for the onboarding table page tied to a person model, showing
 * the fields named in showcols. doOperate resolves that page through OnBrdPersonEnum from the
 * modelEntityNumber run parameter and stops without output if there is no enum, no page or no
 * showcols. getMetadataGenParam describes the new metadata from the page's form metadata, and
 * addEntityFields fills one entry table from the run parameter's field list. The generated entity
 * is recorded in the operate result and published under viewEntityNumber in the task run context.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrbm.common.enums.OnBrdPersonEnum;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.NodeParam;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnBrdStandardMultiTableViewMetaServiceImpl extends AbstractOperateService {

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService;

    private final IBizUnitEntityService bizUnitEntityService;

    /**
     * Both services are fetched from ServiceFactory once per instance; only generate and
     * getMetadataBizUnit are called on them.
     */
    public OnBrdStandardMultiTableViewMetaServiceImpl() {
        this.dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);
        this.bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);
    }

    @Override
    protected void doOperate() {
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
        OnBrdPersonEnum personEnum = OnBrdPersonEnum.getEnumByHcfNumber(modelEntityNumber);
        if (personEnum == null) {
            return;
        }
        String onBrdTablePageNumber = personEnum.getOnBrdTablePageNumber();
        if (HRStringUtils.isEmpty(onBrdTablePageNumber)) {
            return;
        }
        String showColStr = getRunParamStrByKey("showcols");
        if (StringUtils.isEmpty(showColStr)) {
            return;
        }
        // The table page number, not the model number, is passed on, so the new metadata's number,
        // name and parent all come from that page.
        MetadataGenParam metadataGenParam = getMetadataGenParam(onBrdTablePageNumber, showColStr);
        MetadataGenResult result = this.dynamicMetadataApplicationService.generate(metadataGenParam);
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        // Number, id and version of the generated entity are recorded, then its number is stored
        // under viewEntityNumber in the current TaskRunContext.
        this.getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
        TaskRunContext.get().addContextValue(Collections.singletonMap("viewEntityNumber", result.getEntityNumber()));
    }

    private MetadataGenParam getMetadataGenParam(String pageNumber, String showColStr) {
        // The page number must resolve to existing form metadata, since its name, model type and
        // ids are read without a null check.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(pageNumber);
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        baseParam.setMetadataName(formMetadata.getName().getLocaleValue());
        baseParam.setMetadataNumber(pageNumber);
        baseParam.setModelType(formMetadata.getModelType());
        // The page's own entity id becomes the parent of the extension, with the app fixed to hom.
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setAppId("hom");
        baseParam.setType(MetadataGenTypeEnum.EXTEND_ENTRY_METADATA);
        // When getMetadataBizUnit yields an empty Optional, null is stored as the biz unit id.
        baseParam.setBizUnitId(this.bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.cancelAutoTableName();
        this.addEntityFields(metadataGenParam, showColStr);
        return metadataGenParam;
    }

    /**
     * Unlike the view-table service in the same package, the entry gets no checkbox rule and no
     * container number.
     */
    private void addEntityFields(MetadataGenParam metadataGenParam, String showColStr) {
        RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(),RunParamBo.class);
        MetadataGenParam param = bo.getData();
        List<FieldParam> fieldParamList = param.getFieldParamList();
        if (CollectionUtils.isEmpty(fieldParamList)) {
            return;
        }
        EntryParam entryParam = new EntryParam();
        entryParam.setType("EntryEntity");
        entryParam.setEntryKey("entryentity");
        metadataGenParam.getEntryParamList().add(entryParam);
        // Collectors.toMap throws IllegalStateException on two fields with the same number; the
        // map holds every field not yet placed.
        Map<String, FieldParam> fieldParamMap = fieldParamList.stream().collect(Collectors.toMap(NodeParam::getNumber, fieldParam -> fieldParam));
        String[] showArray = showColStr.split(",");
        // Names without a matching field are skipped; removing each match means a repeated name is
        // added once and the map ends up holding only unlisted fields.
        for (String showStr : showArray) {
            FieldParam field = fieldParamMap.get(showStr);
            if (field != null) {
                setFieldValue(field, entryParam);
                entryParam.getFieldParamList().add(field);
                if (field.getFieldRuleMap() == null) {
                    field.setFieldRuleMap(Maps.newHashMapWithExpectedSize(16));
                }
                field.getFieldRuleMap().put("Invisible", Boolean.FALSE);
                fieldParamMap.remove(showStr);
            }
        }
        // Unlisted fields still join the entry after the shown ones, each flagged with delete();
        // their order follows the map's iteration order.
        if (!CollectionUtils.isEmpty(fieldParamMap)) {
            fieldParamMap.values().forEach(fieldParam -> {
                fieldParam.delete();
                setFieldValue(fieldParam, entryParam);
                entryParam.getFieldParamList().add(fieldParam);
            });
        }
    }

    /**
     * A type "combo" becomes "comboentry", and the field is linked to the entry and its
     * entryentity container.
     */
    private void setFieldValue(FieldParam field, EntryParam entryParam) {
        field.setType(field.getType() + "entry");
        field.setContainerNumber("entryentity");
        field.setEntryParam(entryParam);
    }
}
