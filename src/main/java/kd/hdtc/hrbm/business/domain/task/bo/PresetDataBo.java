/*
 * Pairs one data id of any type with a change-type code; the static helper builds such pairs for
 * many ids that share one code.
 */
package kd.hdtc.hrbm.business.domain.task.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 一条预置数据：数据id与变更类型（DataTypeEnum编码）
 */
public class PresetDataBo {

    private Object id;
    private String dataType;

    public PresetDataBo() {
    }

    public PresetDataBo(Object id, String dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    /**
     * 将一组id组装为同一变更类型的预置数据
     *
     * @param idList   数据id，可为null
     * @param dataType 变更类型
     * @return 预置数据，idList为空时为空列表
     */
    public static List<PresetDataBo> assemblePresetDataBo(Collection<?> idList, String dataType) {
        // Sized to the input; a null collection gives an empty list. Each id yields one item in
        // iteration order, and duplicates are kept, so ids 7, 7, 8 give three items with the same
        // data type.
        List<PresetDataBo> result = new ArrayList<>(idList == null ? 0 : idList.size());
        if (idList != null) {
            for (Object id : idList) {
                result.add(new PresetDataBo(id, dataType));
            }
        }
        return result;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
