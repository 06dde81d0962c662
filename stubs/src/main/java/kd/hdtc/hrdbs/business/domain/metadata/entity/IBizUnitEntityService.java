// Stand-in for hrdbs' business-unit service: the business unit (function group) of a form.
package kd.hdtc.hrdbs.business.domain.metadata.entity;

import java.util.Optional;

public interface IBizUnitEntityService {
    Optional<String> getMetadataBizUnit(String formId, String bizAppId);
}
