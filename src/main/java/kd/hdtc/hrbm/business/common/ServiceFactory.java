/*
 * Maps each of 40 service interfaces to a constructor reference and hands out implementations on
 * request. The static block fills SERVICE_MAP once, at class initialization. createInstance reads
 * SERVICE_MAP to build a fresh object on every call. getService caches the first object it creates
 * in INSTANCE_MAP, so callers across the program share one object per interface. Callers name only
 * the interface, so replacing an implementation means changing only its register line.
 */
package kd.hdtc.hrbm.business.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.application.service.datafix.impl.DataFixApplicationServiceImpl;
import kd.hdtc.hrbm.business.domain.baseconfig.IBaseConfigDomainService;
import kd.hdtc.hrbm.business.domain.baseconfig.IHPFSDevConfigDomainService;
import kd.hdtc.hrbm.business.domain.baseconfig.entity.IHPFSDevConfigEntityService;
import kd.hdtc.hrbm.business.domain.baseconfig.entity.impl.HPFSDevConfigEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.baseconfig.impl.BaseConfigDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.baseconfig.impl.HPFSDevConfigDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.IDFBMSceneDomainService;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataExecRecordEntityService;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataFailRecordEntityService;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.impl.DataExecRecordEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.impl.DataFailRecordEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hdtc.hrbm.business.domain.extcase.entity.impl.ExtCaseEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.task.entity.IOperateEntityService;
import kd.hdtc.hrbm.business.domain.task.entity.ITaskRecordEntityService;
import kd.hdtc.hrbm.business.domain.task.entity.impl.OperateEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.task.entity.impl.TaskRecordEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.IDFFileTmpDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDFSceneDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixActionDomainService;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskLogEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBloodRelationEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFCheckPageEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFieldCfgEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFieldDefEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFileTmpEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFLogDetailEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskDataEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFValidatorEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.LogicEntityRelService;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFBatchTaskEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFBatchTaskLogEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFBloodRelationEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFCheckPageEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFFieldCfgEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFFieldDefEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFFileTmpEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFLogDetailEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFTaskDataEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFTaskEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFValidatorEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFsceneInfoEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.LogicEntityRelServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.impl.DFFileTmpDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.impl.DFSceneDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.impl.DataFixActionDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.impl.DataFixDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.datafix.impl.IDFBMSceneDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseManageEntityService;
import kd.hdtc.hrbm.business.domain.extcase.entity.impl.ExtCaseManageEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IMetaDataEmbedFormDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropRelPropDomainService;
import kd.hdtc.hrbm.business.domain.model.ITempMappingDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrbm.business.domain.model.entity.ITempMappingEntityService;
import kd.hdtc.hrbm.business.domain.model.entity.impl.TempMappingEntityServiceImpl;
import kd.hdtc.hrbm.business.domain.model.impl.EntityCardDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.model.impl.LogicEntityDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.model.impl.MetaDataEmbedFormDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.model.impl.PropDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.model.impl.PropRelPropDomainServiceImpl;
import kd.hdtc.hrbm.business.domain.model.impl.TempMappingDomainServiceImpl;

/**
 * 服务工厂：接口到实现的显式注册表
 * getService 每个接口一个延迟创建的实例；createInstance 每次新建
 */
public class ServiceFactory {

    /**
     * Interface to supplier. A plain HashMap is enough because it is written only in the static
     * block, which completes before any static method of the class can run, and is only read
     * afterwards. Capacity 64 with the default load factor of 0.75 holds 48 entries before
     * resizing; the 40 registered here fit.
     */
    private static final Map<Class<?>, Supplier<?>> SERVICE_MAP = new HashMap<>(64);

    /**
     * Interface to its cached instance. ConcurrentHashMap lets getService read without the lock on
     * the fast path, while writes happen only under the lock on this map. A null key throws
     * NullPointerException here, so getService(null) fails on its first get.
     */
    private static final Map<Class<?>, Object> INSTANCE_MAP = new ConcurrentHashMap<>(64);

    static {
        // Each line binds one interface to a no-argument constructor; nothing is built yet,
        // because a constructor reference runs only when its supplier is called.
        register(IDataFixApplicationService.class, DataFixApplicationServiceImpl::new);
        register(IDataFixDomainService.class, DataFixDomainServiceImpl::new);
        register(IDataFixActionDomainService.class, DataFixActionDomainServiceImpl::new);
        register(IDFSceneDomainService.class, DFSceneDomainServiceImpl::new);
        register(IDFBMSceneDomainService.class, IDFBMSceneDomainServiceImpl::new);
        register(IDFFileTmpDomainService.class, DFFileTmpDomainServiceImpl::new);
        register(DFSceneInfoEntityService.class, DFsceneInfoEntityServiceImpl::new);
        register(IDFBatchTaskEntityService.class, DFBatchTaskEntityServiceImpl::new);
        register(IDFBatchTaskLogEntityService.class, DFBatchTaskLogEntityServiceImpl::new);
        register(IDFBloodRelationEntityService.class, DFBloodRelationEntityServiceImpl::new);
        register(IDFCheckPageEntityService.class, DFCheckPageEntityServiceImpl::new);
        register(IDFFieldCfgEntityService.class, DFFieldCfgEntityServiceImpl::new);
        register(IDFFieldDefEntityService.class, DFFieldDefEntityServiceImpl::new);
        register(IDFFileTmpEntityService.class, DFFileTmpEntityServiceImpl::new);
        register(IDFLogDetailEntityService.class, DFLogDetailEntityServiceImpl::new);
        register(IDFTaskDataEntityService.class, DFTaskDataEntityServiceImpl::new);
        register(IDFTaskEntityService.class, DFTaskEntityServiceImpl::new);
        register(IDFValidatorEntityService.class, DFValidatorEntityServiceImpl::new);
        register(LogicEntityRelService.class, LogicEntityRelServiceImpl::new);
        // business model
        register(ILogicEntityRelEntityService.class, LogicEntityRelServiceImpl::new);
        register(ILogicEntityDomainService.class, LogicEntityDomainServiceImpl::new);
        register(IPropDomainService.class, PropDomainServiceImpl::new);
        register(IPropRelPropDomainService.class, PropRelPropDomainServiceImpl::new);
        register(IEntityCardDomainService.class, EntityCardDomainServiceImpl::new);
        register(ITempMappingDomainService.class, TempMappingDomainServiceImpl::new);
        register(ITempMappingEntityService.class, TempMappingEntityServiceImpl::new);
        register(IMetaDataEmbedFormDomainService.class, MetaDataEmbedFormDomainServiceImpl::new);
        register(IExtCaseManageEntityService.class, ExtCaseManageEntityServiceImpl::new);
        register(IBaseConfigDomainService.class, BaseConfigDomainServiceImpl::new);
        register(IHPFSDevConfigDomainService.class, HPFSDevConfigDomainServiceImpl::new);
        register(IHPFSDevConfigEntityService.class, HPFSDevConfigEntityServiceImpl::new);
        register(ITaskRecordEntityService.class, TaskRecordEntityServiceImpl::new);
        register(IOperateEntityService.class, OperateEntityServiceImpl::new);
        register(IExtCaseEntityService.class, ExtCaseEntityServiceImpl::new);
        register(kd.hdtc.hrbm.business.domain.extcase.entity.SharedTaskPoolEntityService.class, kd.hdtc.hrbm.business.domain.extcase.entity.impl.SharedTaskPoolEntityServiceImpl::new);
        register(kd.hdtc.hrbm.business.domain.extcase.SharedTaskPoolDomainService.class, kd.hdtc.hrbm.business.domain.extcase.impl.SharedTaskPoolDomainServiceImpl::new);
        // business-model data import
        register(IDataExecRecordEntityService.class, DataExecRecordEntityServiceImpl::new);
        register(IDataFailRecordEntityService.class, DataFailRecordEntityServiceImpl::new);
        // cadre report and roster configuration
        register(kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IModifyCadreReportEntityService.class, kd.hdtc.hrbm.business.domain.extcase.entity.sihc.impl.ModifyCadreReportEntityServiceImpl::new);
        register(kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IRosterCnfEntityService.class, kd.hdtc.hrbm.business.domain.extcase.entity.sihc.impl.RosterCnfEntityServiceImpl::new);
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private ServiceFactory() {
    }

    /**
     * The bound Supplier<? extends T> makes the compiler check that each implementation is
     * assignable to its interface. That check is what lets getService and createInstance cast to T
     * without a runtime check. A second register for the same type would replace the first, since
     * put keeps the last value.
     */
    private static <T> void register(Class<T> type, Supplier<? extends T> supplier) {
        SERVICE_MAP.put(type, supplier);
    }

    /**
     * 获取服务单例
     *
     * @param type 服务接口
     * @return 服务实例
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        // Fast path: once an instance is cached, it is returned without taking the lock.
        Object instance = INSTANCE_MAP.get(type);
        if (instance == null) {
            // The lookup is repeated under the lock because another thread may have created and
            // stored the instance between the first get and taking the lock. Without the second
            // check two objects could be built, and one caller would keep an object that is not
            // the cached one.
            synchronized (INSTANCE_MAP) {
                instance = INSTANCE_MAP.get(type);
                if (instance == null) {
                    // The constructor runs while the lock is held, so other threads asking for any
                    // uncached service wait. A constructor that calls getService for another
                    // interface still works, because the same thread re-enters the monitor. If
                    // createInstance throws, nothing is stored and the next call tries again.
                    instance = createInstance(type);
                    INSTANCE_MAP.put(type, instance);
                }
            }
        }
        return (T) instance;
    }

    /**
     * 新建服务实例
     *
     * @param type 服务接口
     * @return 新的服务实例
     */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<T> type) {
        // Builds a new object on every call and never touches INSTANCE_MAP. For example, two calls
        // for IDFTaskEntityService give two different objects, and neither is the object
        // getService returns.
        Supplier<?> supplier = SERVICE_MAP.get(type);
        // An interface without a register line fails here with its name in the message instead of
        // returning null; so does an implementation class passed in place of its interface.
        if (supplier == null) {
            throw new IllegalArgumentException("No service registered for " + type.getName());
        }
        return (T) supplier.get();
    }
}
