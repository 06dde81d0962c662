/*
 * Generates extension metadata that adds new fields to an entry of an existing form, and records
 * the generated entity in the operation result. doOperate reads the JSON run parameter, and
 * buildMetadataGenParam turns it into an extension request for the entity named by
 * getEntityNumber. All submitted fields move into a single split-table entry parameter, each with
 * the next free control index after that entry's current children. fillFieldParam then adjusts
 * each field, using properties of the referenced entity whose number came in the request's base
 * parameter. That entity number is kept in refMetaNumber, so it must be set before any field is
 * filled.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.common.utils.EntryFieldTypeUtil;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * general Ext entryentity operation service
 *
 */

public abstract class AbstractOtherEntryExtOperateService extends AbstractOperateService {
    private static final Log LOG = LogFactory.getLog(AbstractOtherEntryExtOperateService.class);
    /**
     * Both services are looked up once per instance from the hrdbs ServiceFactory and reused for
     * every generation this instance runs.
     */
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);
    /**
     * ref entity metadata number
     */
    protected String refMetaNumber;


    /**
     * Subclasses return the entity being extended; the number is used both for the cached entity
     * type (name, app) and for the form metadata (parent id, model type, controls).
     */
    protected abstract String getEntityNumber();

    /**
     * Key of the entry control that receives the new fields; when no control in the form has this
     * key, the submitted fields are discarded and only a warning is logged.
     */
    protected String getEntryEntityNumber() {
        return "entryentity";
    }

    /**
     * Entry field type names, as produced by EntryFieldTypeUtil, that receive a Suffix rule of Z
     * in fillFieldParam.
     */
    private static final Set<String> NEED_ADD_SPLITTABLE_TYPE_SET = ImmutableSet.of("LargeTextFieldentry", "TextAreaFieldentry", "TextFieldentry");

    /**
     * properties of the referenced entity, used to take over table fields of multi-value and attachment fields
     */
    private DataEntityPropertyCollection adminorgDetailProperties = null;

    /**
     * Called once per field after its type has been converted to an entry type; it changes the
     * passed FieldParam in place.
     */
    protected void fillFieldParam(FieldParam fieldParam) {
        if (NEED_ADD_SPLITTABLE_TYPE_SET.contains(fieldParam.getType())) {
            fieldParam.getFieldRuleMap().put("Suffix", "Z");
        }
        // Loaded lazily and cached for the current generation only (buildMetadataGenParam drops
        // it); while refMetaNumber is null nothing is cached and the lookup is retried on the next field.
        if (adminorgDetailProperties == null) {
            String refMetaNumber = this.getRefMetaNumber();
            if (refMetaNumber != null) {
                adminorgDetailProperties = MetadataUtils.getMainEntityType(refMetaNumber).getProperties();
            }
        }
        // Multi-value base data, person and attachment fields take the alias of the referenced
        // entity's property with the same number as their table field; if no property matches, the
        // table field is left as it was.
        if (adminorgDetailProperties != null
            && ("MulBasedataFieldentry".equalsIgnoreCase(fieldParam.getType())
            || "MulHisModelBasedataFieldentry".equalsIgnoreCase(fieldParam.getType())
            || "MulPersonFieldentry".equalsIgnoreCase(fieldParam.getType())
            || "AttachmentFieldentry".equalsIgnoreCase(fieldParam.getType()))) {
            IDataEntityProperty property = adminorgDetailProperties.get(fieldParam.getNumber());
            if (property != null) {
                fieldParam.setTableField(property.getAlias());
            }
        }
    }

    @Override
    protected void doOperate() {
        // Any failure from the generator is wrapped with its throwable under the
        // hrdbs.metadataGenError code, so nothing is added to the result bo.
        MetadataGenResult result = dynamicMetadataApplicationService.generate(buildMetadataGenParam(getRunParamStr()));
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(),
                new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
    }


    /**
     * The request from RunParamBo is changed in place and returned, rather than copied.
     */
    private MetadataGenParam buildMetadataGenParam(String param) {
        RunParamBo bo = SerializationUtils.fromJsonString(param, RunParamBo.class);
        MetadataGenParam metadataGenParam = bo.getData();


        // entity
        String entityNumber = this.getEntityNumber();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

        // base param
        BaseParam baseParam = metadataGenParam.getBaseParam();
        // The incoming metadata number names the referenced entity; it must be saved here, before
        // the line below overwrites it with the extended entity's number. The properties cached
        // for an earlier referenced entity are dropped.
        this.refMetaNumber = baseParam.getMetadataNumber();
        this.adminorgDetailProperties = null;
        baseParam.setMetadataNumber(entityNumber);
        baseParam.setMetadataName(mainType.getDisplayName().getLocaleValue());
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(entityNumber);
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setModelType(formMetadata.getModelType());
        baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
        // getMetadataBizUnit returns an Optional; when it is empty the biz unit id is set to null.
        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setAppId(mainType.getAppId());


        // entryparam
        String entryKey = this.getEntryEntityNumber();
        ControlAp entryAp = null;
        // Only the first control whose key equals entryKey is used, because of the break at the
        // end of the loop body.
        for (ControlAp controlAp : formMetadata.getItems()) {
            if (!entryKey.equals(controlAp.getKey())) {
                continue;
            }
            entryAp = controlAp;
            EntryParam entryParam = new EntryParam();
            entryParam.setType("EntryEntity");
            // The single entry parameter always uses a split table, and the ImmutableList means
            // later code cannot add further entry parameters to this list.
            entryParam.setUseSplitTable(true);
            entryParam.setEntryKey(entryKey);
            metadataGenParam.setEntryParamList(ImmutableList.of(entryParam));

            // fieldParam
            List<FieldParam> fieldParamList = new ArrayList<>(10);

            // Example: if the entry's child controls have indexes 0, 3 and 5, maxIndex is 5 and
            // three new fields get 6, 7 and 8.
            int maxIndex = getEntryFieldMaxIndex(formMetadata, entryAp);
            List<FieldParam> fieldParams = metadataGenParam.getFieldParamList();
            for (FieldParam field : fieldParams) {
                field.setType(EntryFieldTypeUtil.getEntryFieldTypeByFieldType(field.getType()));
                field.setContainerNumber(entryKey);
                field.setEntryParam(entryParam);
                // Stops the increment from overflowing: once maxIndex reaches Integer.MAX_VALUE,
                // every remaining field gets Integer.MAX_VALUE.
                if (maxIndex >= Integer.MAX_VALUE) {
                    field.setIndex(Integer.MAX_VALUE);
                } else {
                    maxIndex = maxIndex + 1;
                    field.setIndex(maxIndex);
                }
                fillFieldParam(field);
                fieldParamList.add(field);
            }
            entryParam.setFieldParamList(fieldParamList);
            break;
        }
        if (entryAp == null) {
            LOG.warn("not found entry, entryKey:{}", entryKey);
        }

        // The top-level field list is emptied because every field now belongs to the entry
        // parameter; if the entry was not found, the fields are dropped here.
        metadataGenParam.setFieldParamList(new ArrayList<>(0));

        return metadataGenParam;
    }

    protected String getRefMetaNumber() {
        return refMetaNumber;
    }

    /**
     * Scans every form control and keeps the highest index among direct children of entryAp. The
     * start value is 1, so an entry with no children, or with children indexed 0 or 1, yields 1
     * and the first new field gets index 2.
     */
    private int getEntryFieldMaxIndex(FormMetadata formMetadata, ControlAp entryAp) {
        int maxIndex = 1;
        for (ControlAp controlAp : formMetadata.getItems()) {
            if (entryAp.getId().equals(controlAp.getParentId()) && controlAp.getIndex() > maxIndex) {
                maxIndex = controlAp.getIndex();
            }
        }
        return maxIndex;
    }

}
