// Stand-in for hbp's history-model controller interface: the template relation the app asks for.
package kd.hr.hbp.business.application.newhismodel;

public interface IHisModelController {
    /** The number of the template (EnumEntityTpl) the entity inherits from. */
    String entityInhRelation(String entityNumber);
}
