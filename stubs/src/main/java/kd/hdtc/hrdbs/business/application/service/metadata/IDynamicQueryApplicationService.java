// Stand-in for hrdbs' dynamic query generation: a query (main entity joined with sub entities) from a parameter.
package kd.hdtc.hrdbs.business.application.service.metadata;

import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenResult;

public interface IDynamicQueryApplicationService {
    /** Builds and registers the query (and its list form); failures come back in the result, never as null. */
    QueryGenResult generatePlatformQuery(QueryGenParam param);
}
