// Stand-in for hrdbs' service factory: its own services by interface, one instance each.
package kd.hdtc.hrdbs.business.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.hdtc.hrdbs.business.application.service.metadata.DynamicMetadataApplicationServiceImpl;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.domain.metadata.entity.BizUnitEntityServiceImpl;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.business.entity.BaseCommonDomainServiceImpl;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;

public class ServiceFactory {
    private static final Map<Class<?>, Supplier<?>> REGISTRY = new HashMap<>();
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        REGISTRY.put(IBaseCommonDomainService.class, BaseCommonDomainServiceImpl::new);
        REGISTRY.put(IBizUnitEntityService.class, BizUnitEntityServiceImpl::new);
        REGISTRY.put(IDynamicMetadataApplicationService.class, DynamicMetadataApplicationServiceImpl::new);
        REGISTRY.put(kd.hdtc.hrdbs.business.application.service.metadata.IDynamicQueryApplicationService.class, kd.hdtc.hrdbs.business.application.service.metadata.DynamicQueryApplicationServiceImpl::new);
        REGISTRY.put(kd.hdtc.hrdbs.business.application.external.IBizAppDomainService.class, kd.hdtc.hrdbs.business.application.external.BizAppDomainServiceImpl::new);
        REGISTRY.put(kd.hdtc.hrdbs.business.domain.metadata.entity.IMetadataEntityService.class, kd.hdtc.hrdbs.business.domain.metadata.entity.MetadataEntityServiceImpl::new);
    }

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) INSTANCES.computeIfAbsent(type, t -> {
            Supplier<?> supplier = REGISTRY.get(t);
            if (supplier == null) {
                throw new IllegalArgumentException("No hrdbs service registered for " + t.getName());
            }
            return supplier.get();
        });
    }
}
