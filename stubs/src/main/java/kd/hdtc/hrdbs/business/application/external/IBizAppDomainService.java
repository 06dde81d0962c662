// Stand-in for hrdbs' business-app service: apps (bos_devportal_bizapp) by number.
package kd.hdtc.hrdbs.business.application.external;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBizAppDomainService {
    /** The apps (id, number, name) of the given app numbers, keyed by number; unknown numbers are left out. */
    Map<String, DynamicObject> queryBizAppByBizAppNumberList(Set<String> bizAppNumbers);
}
