// Stand-in for hrdbs' business-unit service: answers the form schema's "bizUnit" when the form belongs to the app.
package kd.hdtc.hrdbs.business.domain.metadata.entity;

import java.util.Optional;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;

public class BizUnitEntityServiceImpl implements IBizUnitEntityService {
    @Override
    public Optional<String> getMetadataBizUnit(String formId, String bizAppId) {
        String number = MetadataDao.getNumberById(formId);
        if (number == null) {
            return Optional.empty();
        }
        JSONObject schema = EntityMetadataCache.getSchema(number);
        if (bizAppId != null && !bizAppId.equals(MetadataDao.getAppId(schema.getString("app")))) {
            return Optional.empty();
        }
        return Optional.ofNullable(schema.getString("bizUnit"));
    }
}
