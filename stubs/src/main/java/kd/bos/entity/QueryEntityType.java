// Stand-in for the host's query entity type: a generated query, found by number, over its main entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    /** The number of the query's main entity. */
    public String getEntityName() {
        return entityName;
    }
}
