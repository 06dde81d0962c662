// Stand-in for hbp's history-model controller: answers an entity's template from the parent chain of its metadata.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisModelController implements IHisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    private HisModelController() {
    }

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * Walks the "parent" chain of the entity's metadata (the entity itself first) and returns the number
     * of the first template met; an entity that meets none is an ordinary one (COMMON_TPL). Fails when
     * the entity or a parent has no metadata.
     */
    @Override
    public String entityInhRelation(String entityNumber) {
        Set<String> seen = new HashSet<>();
        String number = entityNumber;
        while (number != null) {
            if (!seen.add(number)) {
                throw new IllegalStateException("Metadata of '" + entityNumber + "' has a parent cycle at '" + number + "'");
            }
            JSONObject schema = EntityMetadataCache.getSchema(number);
            EnumEntityTpl tpl = EnumEntityTpl.ofNumber(number);
            if (tpl != null) {
                return tpl.getNumber();
            }
            number = schema.getString("parent");
        }
        return EnumEntityTpl.COMMON_TPL.getNumber();
    }
}
