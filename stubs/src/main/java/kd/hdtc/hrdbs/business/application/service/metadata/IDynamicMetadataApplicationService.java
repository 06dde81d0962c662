// Stand-in for hrdbs' dynamic metadata generation service.
package kd.hdtc.hrdbs.business.application.service.metadata;

import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;

public interface IDynamicMetadataApplicationService {
    MetadataGenResult generate(MetadataGenParam param);
}
