/*
 * Groups the preset data of one entity under an operate-type code. The constructors take a loosely
 * typed list and turn every element into a PresetDataBo, so callers can pass ready objects, maps
 * such as parsed JSON, or bare ids. The two-argument constructor fills in the TECH code.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrbm.common.enums.DataTypeEnum;
import kd.hdtc.hrbm.common.enums.OperateTypeEnum;

/**
 * 一个实体的预置数据结果：实体编码、预置数据、操作类型（OperateTypeEnum编码）
 */
public class PresetDataResultBo {

    private String entityNumber;
    private List<PresetDataBo> presetDataBoList = new ArrayList<>();
    private String operateType;

    public PresetDataResultBo() {
    }

    /**
     * 操作类型取技术数据
     *
     * @param entityNumber 实体编码
     * @param presetDataList 预置数据：PresetDataBo，或其map形式（id、dataType），或仅数据id（按新增）
     */
    public PresetDataResultBo(String entityNumber, List<?> presetDataList) {
        this(entityNumber, presetDataList, OperateTypeEnum.TECH.getCode());
    }

    public PresetDataResultBo(String entityNumber, List<?> presetDataList, String operateType) {
        this.entityNumber = entityNumber;
        this.operateType = operateType;
        // A null list leaves the initial empty list in place.
        if (presetDataList != null) {
            for (Object presetData : presetDataList) {
                this.presetDataBoList.add(toPresetDataBo(presetData));
            }
        }
    }

    private static PresetDataBo toPresetDataBo(Object presetData) {
        // A ready PresetDataBo is kept as the same object, not copied.
        if (presetData instanceof PresetDataBo) {
            return (PresetDataBo) presetData;
        }
        // For a map, the id and dataType keys are read. A missing or null dataType becomes the ADD
        // code, and any other value becomes its string form; e.g. a map holding only id 5 gives id
        // 5 with the ADD code. A map without id gives a null id.
        if (presetData instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) presetData;
            Object dataType = map.get("dataType");
            return new PresetDataBo(map.get("id"), dataType == null ? DataTypeEnum.ADD.getCode() : String.valueOf(dataType));
        }
        // Any other element, null included, is taken as the id itself with the ADD code.
        return new PresetDataBo(presetData, DataTypeEnum.ADD.getCode());
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<PresetDataBo> getPresetDataBoList() {
        return presetDataBoList;
    }

    public void setPresetDataBoList(List<PresetDataBo> presetDataBoList) {
        this.presetDataBoList = presetDataBoList == null ? new ArrayList<>() : presetDataBoList;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
