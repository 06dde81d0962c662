/*
 * Saves a batch of preset records into one entity and decides, per record, what happens when a
 * matching stored row already exists. doOperate asks the subclass for the entity name, the
 * incoming records and the stored rows keyed by dyKey, then applies the operate's exist rule:
 * delete and reinsert, copy onto the stored rows, or skip. Saved ids and kept stored ids go to
 * afterOperate, and the newly saved ids are reported in the operate result under getOperateType.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.common.util.MetaFieldTypeUtils;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.PresetDataBo;
import kd.hdtc.hrbm.business.domain.task.bo.PresetDataResultBo;
import kd.hdtc.hrbm.common.enums.DataTypeEnum;
import kd.hdtc.hrbm.common.enums.OperateExistRuleEnum;
import kd.hdtc.hrbm.common.enums.OperateTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public abstract class PresetDataOperateServiceImpl extends AbstractOperateService {
	
	private static final Log LOG = LogFactory.getLog(PresetDataOperateServiceImpl.class); 
	/**
	 * Fields kept out of the copy in fillUpdateData, so the id and boid of both objects stay as
	 * they were.
	 */
	private static final Set<String> IGNORE_KEY_SET = Sets.newHashSet("id", "boid");
	
	/**
	 * Set at the start of every doOperate from entityName(), and read only by save when callOpFlag
	 * is false.
	 */
	protected IBaseEntityService entityService;
 
	
	protected abstract String entityName();
 
	
	protected abstract List<DynamicObject> getDataEntityList();
 
	
	/**
	 * A record counts as existing only if its dyKey is a key here, and the map must be mutable
	 * because the delete-insert and update rules clear it.
	 */
	protected abstract Map<String, DynamicObject> existDyMap(List<DynamicObject> dyList);
 
	
	protected abstract String dyKey(DynamicObject dy);
	
	
	/**
	 * When true, save goes through MetaFieldTypeUtils.save with the operate result; when false, it
	 * calls entityService.save directly.
	 */
	protected boolean callOpFlag() {
		return true;
	}

	@Override
	protected void doOperate() {
		
		this.entityService = CommonEntityServiceFactory.getEntityService(entityName());
		
		// The list must be mutable: the skip rule removes from it and the update rule replaces
		// elements in place.
		List<DynamicObject> dyList = getDataEntityList(); 
		List<Object> idList = Lists.newArrayListWithCapacity(dyList.size());
		
		Map<String, DynamicObject> updateMap = existDyMap(dyList);
		OperateExistRuleEnum existRuleEnum = this.getOperateBo().getOperateExistRuleEnum();
		if (existRuleEnum == OperateExistRuleEnum.EXIST_DELETE_INSERT) {
			
			// Stored matches are deleted first and the map emptied, so every incoming record is
			// inserted and no old id reaches idList.
			this.delete(updateMap.values());
			updateMap.clear();
		} else if (existRuleEnum == OperateExistRuleEnum.EXIST_UPDATE) {
			
			// After fillData the list holds the stored rows in place of their matching incoming
			// records, so one save covers both; clearing keeps their ids from being added twice.
			this.fillData(dyList, updateMap); 
			updateMap.clear();
		} else {
			
			this.beforeSkip(dyList, updateMap); 
			// With incoming keys A, B, C and stored B, only A and C are saved; B's stored id is
			// added to idList below but not to changedIdList.
			dyList.removeIf(dy -> updateMap.containsKey(dyKey(dy))); 
		}
		
		// Stays null when nothing is left to save, and null is then passed to afterOperate and
		// transferIdStruct.
		List<Object> changedIdList = null;
		if (!CollectionUtils.isEmpty(dyList)) {
			changedIdList = save(dyList);
			idList.addAll(changedIdList);
		}
		// Only the skip rule can leave entries here, because the other two branches clear the map.
		updateMap.values().forEach(dy -> idList.add(dy.getLong("id")));
		
		this.afterOperate(changedIdList, idList);
 
		this.getOperateResultBo().getDataResultBo()
				.addPresetDataResultBo(new PresetDataResultBo(entityName(), 
						this.transferIdStruct(changedIdList), 
						this.getOperateType()));
	}
	
	
	/**
	 * Every changed id is reported with the ADD data type, including rows saved under the update
	 * rule.
	 */
	protected List<PresetDataBo> transferIdStruct(List<Object> changedIdList) {
		return PresetDataBo.assemblePresetDataBo(changedIdList, DataTypeEnum.ADD.getCode());
	}
	
	
	protected String getOperateType() {
		return OperateTypeEnum.TECH.getCode();
	}

	 
	/**
	 * The starting list is only used by the direct path, where returned objects that are not
	 * DynamicObject are skipped.
	 */
	private List<Object> save(final List<DynamicObject> dyList) {
		List<Object> resultList = Lists.newArrayListWithCapacity(16);
		if (this.callOpFlag()) {
			resultList = MetaFieldTypeUtils.save(dyList.toArray(new DynamicObject[0]), getOperateResultBo());
		} else {
			Object[] result = this.entityService.save(dyList.toArray(new DynamicObject[0]));
			for (Object entity : result) {
				if (entity instanceof DynamicObject) {
					resultList.add(((DynamicObject) entity).getLong("id"));
				}
			}
		}
		return resultList;
	}

	
	protected void afterOperate(List<Object> changedIdList, List<Object> idList) {}
	
	
	protected void beforeSkip(List<DynamicObject> dyList, Map<String, DynamicObject> updateMap) {}

	private void fillData(List<DynamicObject> dyList, Map<String, DynamicObject> updateMap) {
		for (int index = 0; index < dyList.size(); index++) {
			DynamicObject dy = dyList.get(index);
			DynamicObject updateDy = updateMap.get(dyKey(dy));
			// A record with no stored match stays in the list and is saved as a new row.
			if (updateDy != null) { 
				this.fillUpdateData(dy, updateDy);
				dyList.set(index, updateDy);
			}
		}
	}
	
	
	protected void fillUpdateData(DynamicObject dy, DynamicObject dbDy) {
		HRDynamicObjectUtils.copy(dy, dbDy, IGNORE_KEY_SET);
	}

	
	/**
	 * Does nothing for an empty collection; otherwise runs the platform delete operation on the
	 * entity with the option built below.
	 */
	private void delete(Collection<DynamicObject> dyList) {
		if (!CollectionUtils.isEmpty(dyList)) {
			OperationServiceHelper.executeOperate("delete", 
					entityName(), 
					dyList.toArray(new DynamicObject[0]), 
					this.createOperateOption());
		}
	}


	private OperateOption createOperateOption() {
		OperateOption operateOption = OperateOption.create();
		// Sets the variable ishasright to the string "true" on the option passed to the delete
		// operation.
		operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
		return operateOption;
	}

}
