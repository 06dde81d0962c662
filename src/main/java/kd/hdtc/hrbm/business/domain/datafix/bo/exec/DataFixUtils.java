/*
 * Helpers shared by the data-fix code. setNewValue writes a value onto a record, setting base data
 * references by their id and stamping the modifier and modify time when the entity declares them.
 * isHisModelEntity decides whether an entity follows a history-model template.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.exec;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/**
 * 数据订正服务工具
 *
 */
public class DataFixUtils {

  private static final Log LOG = LogFactory.getLog(DataFixUtils.class);

  private static IHisModelController hisModelController = HisModelController.getInstance();

  private static final String FIRST_BSED = "firstbsed";

  /**
   * 给对象赋新值
   *
   * @param dynamicObject 目标对象
   * @param field 属性名
   * @param value 要赋的值
   */
  public static void setNewValue(DynamicObject dynamicObject, String field, Object value) {
    DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(field);
    // For base data fields the reference id goes to field_id, taken from a JSONObject,
    // DynamicObject or Map. Only a DynamicObject is also set as the field object itself. Any other
    // value, including null, logs a warning and sets field_id to null.
    if (property instanceof BasedataProp) {
      Object id = null;
      if (value instanceof JSONObject) {
        id = ((JSONObject) value).get("id");
      } else if (value instanceof DynamicObject) {
        id = ((DynamicObject) value).get("id");
        dynamicObject.set(field, value);
      } else if (value instanceof Map){
        id = ((Map) value).get("id");
      } else {
        LOG.warn("can not match value case, class = {}",
            value==null?value:value.getClass());
      }
      dynamicObject.set(field + "_id", id);
    } else {
      dynamicObject.set(field, value);
    }
    // The modifier is set to the current user and the modify time to now, but only when the type's
    // properties contain those names.
    if (dynamicObject.getDynamicObjectType().getProperties().contains("modifier")) {
      dynamicObject.set("modifier_id", RequestContext.get().getCurrUserId());
    }
    if (dynamicObject.getDynamicObjectType().getProperties().contains("modifytime")) {
      dynamicObject.set("modifytime", new Date());
    }
  }

  /**
   * 判断实体是否为历史模型实体，firstbsed 字段除外.
   */
  public static boolean isHisModelEntity(String entityNumber, String field) {
    // Any template other than COMMON_TPL counts as history model. The firstbsed field still
    // returns false even when the entity is a history-model entity.
    String tplType = hisModelController.entityInhRelation(entityNumber);
    boolean hisModel = !EnumEntityTpl.COMMON_TPL.getNumber().equals(tplType);
    if(hisModel && StringUtils.equals(field, FIRST_BSED)) {
      return false;
    }
    return hisModel;
  }
}
