// Stand-in for hrdbs' metadata entity service: the design metadata of a form.
package kd.hdtc.hrdbs.business.domain.metadata.entity;

import java.util.Map;

public interface IMetadataEntityService {
    /** The design metadata of a form or entity number (see MetadataEntityServiceImpl); fails when none exists. */
    Map<String, Object> getDesignMetadata(String number);
}
