// Stand-in for hrdbs' factory of generic entity services by entity number.
package kd.hdtc.hrdbs.business.entity;

public class CommonEntityServiceFactory {
    private CommonEntityServiceFactory() {
    }

    public static IBaseEntityService getEntityService(String entityNumber) {
        return new AbstractBaseEntityService(entityNumber) {
        };
    }
}
