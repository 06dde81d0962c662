/*
 * Loads the records named in a DataFixParam and sets the chosen field on each one to either the
 * requested new value or the recorded old value. The modified records and one log detail per
 * record are collected for the caller to save. doPackage saves nothing itself and must run before
 * the getters, because they return the lists it fills. How a value is written depends on the
 * field's property type: big text, single or multiple base data references, long, multilingual
 * text or plain text.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixLogDetailBo;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixDataParam;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 数据订正数据赋值bo
 *
 */
public class DFExcDataValueBo {

  private static final Log LOG = LogFactory.getLog(DFExcDataValueBo.class);

  private static final IBaseCommonDomainService baseCommonDomainService = ServiceFactory
      .getService(IBaseCommonDomainService.class);
  private List<DynamicObject> baseDataDyList = Lists.newArrayList();
  private List<DataFixLogDetailBo> dataFixLogDetailBoList = Lists.newArrayList();

  private DataFixParam dataFixParam;

  public DFExcDataValueBo(DataFixParam dataFixParam) {
    this.dataFixParam = dataFixParam;
  }

  public void doPackage(boolean isRollback) {
    // Maps each id in string form to its parameter entry, and on a duplicate id the later entry
    // wins; for example, two entries with id 100 keep the second one's values.
    Map<String, DataFixDataParam> infoMap = dataFixParam.getDataFixDataParamList().stream()
        .collect(
            Collectors.toMap(data -> String.valueOf(data.getId()), da -> da, (v1, v2) -> v2));

    MainEntityType mainEntityType = MetadataUtils.getMainEntityType(dataFixParam.getEntityNumber());
    DynamicProperty dynamicProperty = mainEntityType.getProperty("id");
    Set<Object> idSet;
    // Ids are converted to Long when the entity's id property is a LongProp, so the in filter
    // matches the column type; otherwise they are used as given. Long.parseLong throws on a
    // non-numeric id, and duplicate ids collapse in the set.
    if (dynamicProperty instanceof LongProp) {
      idSet = dataFixParam.getDataFixDataParamList().stream()
          .map(data -> Long.parseLong(String.valueOf(data.getId())))
          .collect(Collectors.toSet());
    } else {
      idSet = dataFixParam.getDataFixDataParamList().stream()
          .map(DataFixDataParam::getId).collect(Collectors.toSet());
    }
    DynamicProperty changeDynamicProperty = mainEntityType.getProperty(dataFixParam.getField());
    StringBuilder queryFiledBuild = new StringBuilder(dataFixParam.getField());
    // Big text fields also load their companion _tag column; for example, a field named remark
    // queries "remark,remark_tag".
    if (changeDynamicProperty instanceof LargeTextProp) {
      queryFiledBuild.append(",").append(dataFixParam.getField()).append("_tag");
    }
    DynamicObject[] baseDataDyArray = baseCommonDomainService.queryByFilter(
        dataFixParam.getEntityNumber(), queryFiledBuild.toString(),
        new QFilter[]{new QFilter("id", "in", idSet)});
    for (int index = 0; index < baseDataDyArray.length; index++) {
      DynamicObject data = baseDataDyArray[index];
      // The record is looked up by the string form of its id, which matches the keys built from
      // String.valueOf(getId()).
      DataFixDataParam dataFixDataParam = infoMap.get(data.getString("id"));
      // A record with no matching parameter is skipped, so it alone is neither changed nor logged.
      if (dataFixDataParam == null) {
        continue;
      }
      if (isRollback) {
        putValue(data, changeDynamicProperty, dataFixDataParam.getOldValue());
      } else {
        putValue(data, changeDynamicProperty, dataFixDataParam.getNewValue());
      }
      baseDataDyList.add(data);

      // The log entry records the old and new values as they were given, whichever direction was
      // applied.
      DataFixLogDetailBo dataFixLogDetailBo = createDataFixLogDetailBo(data,
          dataFixDataParam.getOldValue(), dataFixDataParam.getNewValue());
      dataFixLogDetailBoList.add(dataFixLogDetailBo);
    }
  }

  /**
   * Returns the internal list itself, which stays empty until doPackage runs.
   */
  public List<DynamicObject> getBaseDataDyList() {
    return baseDataDyList;
  }

  public List<DataFixLogDetailBo> getDataFixLogDetailBoList() {
    return dataFixLogDetailBoList;
  }

  private Object getChangeValue(DynamicProperty changeDynamicProperty, String value) {
    Object changeValue = value;
    if (changeDynamicProperty instanceof MuliLangTextProp) {
      changeValue = JSONObject.parseObject(String.valueOf(value), LocaleString.class);
    } else if (changeDynamicProperty instanceof TextProp) {
      changeValue = String.valueOf(value);
    } else if (changeDynamicProperty instanceof LongProp) {
      changeValue = Long.parseLong(value);
    }
    return changeValue;
  }

  /**
   * The first matching instanceof branch wins. On null, big text and text fields get a single
   * space, long fields get 0 and multilingual fields get an empty LocaleString; any other type is
   * set as given, including null.
   */
  private void putValue(DynamicObject data, DynamicProperty changeProperty, Object changeValue) {
    if (changeProperty instanceof LargeTextProp) {
      DynamicObjectUtils.setBigText(data, changeProperty.getName(), changeValue==null?" ":changeValue.toString());
    } else if (changeProperty instanceof BasedataProp) {
      BasedataProp property = (BasedataProp)changeProperty;
      putBaseDataValue(data, property, changeValue);
    } else if (changeProperty instanceof MulBasedataProp) {
      MulBasedataProp property = (MulBasedataProp) changeProperty;
      putMulBaseDataValue(data, property, changeValue);
    } else if (changeProperty instanceof LongProp) {
      // For example, "42" sets 42L and null sets 0L, while a non-numeric string throws
      // NumberFormatException.
      data.set(changeProperty.getName(), Long.parseLong(changeValue==null?"0":changeValue.toString()));
    } else if (changeProperty instanceof MuliLangTextProp) {
      // A non-null value is parsed as JSON into a LocaleString.
      data.set(changeProperty.getName(), changeValue==null?new LocaleString():
          JSONObject.parseObject(String.valueOf(changeValue), LocaleString.class));
    } else if (changeProperty instanceof TextProp) {
      data.set(changeProperty.getName(), changeValue==null?" ":changeValue.toString());
    } else {
      data.set(changeProperty.getName(), changeValue);
    }
  }

  private void putBaseDataValue(DynamicObject data, BasedataProp changeProperty,
      Object changeValue) {
    // A null or empty value clears the reference: it writes 0L when the referenced id property is
    // a LongProp, and a single space otherwise.
    if (changeValue == null || StringUtils.isEmpty(changeValue.toString())) {
      if(changeProperty.getRefIdProp() instanceof LongProp) {
        data.set(changeProperty.getName() + "_id", 0L);
      } else {
        data.set(changeProperty.getName() + "_id", " ");
      }
      return;
    }
    // Otherwise the value is a JSON object whose id goes to the field's _id property; for example,
    // {"id":123} on field dept sets dept_id to 123.
    JSONObject info = JSONObject.parseObject(String.valueOf(changeValue));
    data.set(changeProperty.getName() + "_id", info.get("id"));
  }

  private void putMulBaseDataValue(DynamicObject data, MulBasedataProp changeProperty,
      Object changeValue) {
    // A null or empty value sets the collection property itself to null.
    if (changeValue == null || StringUtils.isEmpty(changeValue.toString())) {
      data.set(changeProperty.getName(), null);
      return;
    }

    // The value is a JSON array. The existing rows are cleared and one row is added per element,
    // copying pkid and the id nested inside that element's fbasedataid object, which each element
    // must carry.
    List<JSONObject> jsonList = JSONArray.parseArray(String.valueOf(changeValue), JSONObject.class);
    DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection(changeProperty.getName());
    dynamicObjectCollection.clear();
    jsonList.stream().forEach(json -> {
      DynamicObject mulBaseData = dynamicObjectCollection.addNew();
      mulBaseData.set("pkid", json.get("pkid"));
      JSONObject fBaseDataIdJson = (JSONObject) json.get("fbasedataid");
      mulBaseData.set("fbasedataid_id",  fBaseDataIdJson.get("id"));
    });
    data.set(changeProperty.getName(), dynamicObjectCollection);
  }

  /**
   * Builds one log entry that takes its entity number from the record's type and its data id from
   * the record's long id, with the batch number converted to a string.
   */
  private DataFixLogDetailBo createDataFixLogDetailBo(DynamicObject bd, Object oldValue, Object newValue){
    return new DataFixLogDetailBo.Builder()
        .setSceneId(dataFixParam.getSceneId())
        .setBatchNumber(ConvertUtils.toString(dataFixParam.getBatchNumber()))
        .setTaskId(dataFixParam.getTaskId())
        .setEntityNumber(bd.getDataEntityType().getName())
        .setFieldKey(dataFixParam.getField())
        .setDataId(ConvertUtils.toString(bd.getLong("id")))
        .setOriginalValue(oldValue)
        .setValue(newValue)
        .build();
  }
}
