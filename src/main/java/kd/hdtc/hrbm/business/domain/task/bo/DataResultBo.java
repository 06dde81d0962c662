/*
 * Collects the three kinds of data an operation produced. Every list starts empty and each setter
 * turns null into a new empty list, so the getters never return null.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作产生的数据：生成的元数据、元数据数据、预置数据
 */
public class DataResultBo {

    private List<MetadataResultBo> metadataResultBoList = new ArrayList<>();
    private List<MetadataDataResultBo> metadataDataResultBoList = new ArrayList<>();
    private List<PresetDataResultBo> presetDataResultBoList = new ArrayList<>();

    /**
     * 记录生成的元数据
     */
    public void addMetadataResultBo(String entityNumber, String entityId, String versionNumber) {
        // Builds the MetadataResultBo from the three strings in the same argument order as its
        // constructor.
        metadataResultBoList.add(new MetadataResultBo(entityNumber, entityId, versionNumber));
    }

    public void addMetadataDataResultBoList(MetadataDataResultBo metadataDataResultBo) {
        metadataDataResultBoList.add(metadataDataResultBo);
    }

    public void addPresetDataResultBo(PresetDataResultBo presetDataResultBo) {
        presetDataResultBoList.add(presetDataResultBo);
    }

    /**
     * The getters return the live list, so changes a caller makes to it change this object.
     */
    public List<MetadataResultBo> getMetadataResultBoList() {
        return metadataResultBoList;
    }

    public void setMetadataResultBoList(List<MetadataResultBo> metadataResultBoList) {
        // Keeps the given list itself, not a copy.
        this.metadataResultBoList = metadataResultBoList == null ? new ArrayList<>() : metadataResultBoList;
    }

    public List<MetadataDataResultBo> getMetadataDataResultBoList() {
        return metadataDataResultBoList;
    }

    public void setMetadataDataResultBoList(List<MetadataDataResultBo> metadataDataResultBoList) {
        this.metadataDataResultBoList = metadataDataResultBoList == null ? new ArrayList<>() : metadataDataResultBoList;
    }

    public List<PresetDataResultBo> getPresetDataResultBoList() {
        return presetDataResultBoList;
    }

    public void setPresetDataResultBoList(List<PresetDataResultBo> presetDataResultBoList) {
        this.presetDataResultBoList = presetDataResultBoList == null ? new ArrayList<>() : presetDataResultBoList;
    }
}
