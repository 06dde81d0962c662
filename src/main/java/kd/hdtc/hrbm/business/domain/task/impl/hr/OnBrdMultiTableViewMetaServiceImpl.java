/*
 * Supplies the base class with a view-table setup (tview suffix, hom_onbrdtable_viewtpl parent
 * page, viewEntityNumber context key) and extends fillAttribute to move the run parameter's fields
 * into one entry table. Fields named in the comma-separated showcols parameter come first, in that
 * order, and are marked visible; the remaining fields follow, each flagged with delete(). Every
 * moved field gets "entry" appended to its type and is placed in the entryentity container.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrdbs.common.pojo.NodeParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class OnBrdMultiTableViewMetaServiceImpl extends AbstractOnBrdMetaServiceImpl {

    private static final String PARENT_ENTITY_NUMBER = "hom_onbrdtable_viewtpl";

    private static final String VIEW = "tview";

    @Override
    protected String getMetaEntityNumber(String modelEntityNumber) {
        modelEntityNumber = modelEntityNumber.length() > 19 ? modelEntityNumber.substring(0, 19) : modelEntityNumber;
        return modelEntityNumber + "_" + VIEW;
    }

    @Override
    protected String getParentFilePage() {
        return PARENT_ENTITY_NUMBER;
    }

    @Override
    protected String getAddContextKey() {
        return "viewEntityNumber";
    }

    @Override
    protected void fillAttribute(MetadataGenParam metadataGenParam) {
        super.fillAttribute(metadataGenParam);
        // Without showcols only the base attributes are filled and no entry table is added.
        String showColStr = getRunParamStrByKey("showcols");
        if (StringUtils.isEmpty(showColStr)) {
            return;
        }
        // The field list comes from the full run parameter JSON deserialized into RunParamBo; with
        // no fields the method returns before adding an entry.
        RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(),RunParamBo.class);
        MetadataGenParam param = bo.getData();
        List<FieldParam> fieldParamList = param.getFieldParamList();
        if (CollectionUtils.isEmpty(fieldParamList)) {
            return;
        }
        EntryParam entryParam = new EntryParam();
        entryParam.addFieldRule("ShowSelChexkbox", Boolean.FALSE);
        entryParam.setContainerNumber("conentpanel");
        entryParam.setType("EntryEntity");
        entryParam.setEntryKey("entryentity");
        metadataGenParam.getEntryParamList().add(entryParam);
        // Collectors.toMap throws IllegalStateException if two fields share a number; the map
        // serves both the showcols lookup and the leftover group.
        Map<String, FieldParam> fieldParamMap = fieldParamList.stream().collect(Collectors.toMap(NodeParam::getNumber, fieldParam -> fieldParam));
        String[] showArray = showColStr.split(",");
        // Unknown names are skipped, and a name repeated in showcols is added once since it is
        // removed after its first match. Example: showcols "b,a" with fields a, b, c gives b, a
        // visible, then c deleted.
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
        if (!CollectionUtils.isEmpty(fieldParamMap)) {
            fieldParamMap.values().forEach(fieldParam -> {
                fieldParam.delete();
                setFieldValue(fieldParam, entryParam);
                entryParam.getFieldParamList().add(fieldParam);
            });
        }
    }

    /**
     * Appending to the type turns "text" into "textentry"; the field then points at the entry that
     * lists it.
     */
    private void setFieldValue(FieldParam field, EntryParam entryParam) {
        field.setType(field.getType() + "entry");
        field.setContainerNumber("entryentity");
        field.setEntryParam(entryParam);
    }
}
