// Stand-in for the host's condition rule: a JSON bean (expression + message) that becomes a validation map of an operation.
package kd.bos.metadata.entity.validation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A rule as stored in JSON, e.g. {"id":"r1","name":"age","expression":"age >= 18","message":"too young"}.
 * The expression (see kd.bos.entity.formula.BOSExpression) must be true for a record to pass; otherwise
 * the record fails with the message.
 */
public class ConditionValidation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The value of "type" in the map from {@link #createValidate()}. */
    public static final String TYPE = "ConditionValidation";

    private String id;
    private String name;
    private String expression;
    private String message;
    private boolean enabled = true;
    private String level = "error";

    public ConditionValidation() {
    }

    /**
     * The validation as an operation carries it: keys type, id, name, expression, message, enabled, level.
     */
    public Map<String, Object> createValidate() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", TYPE);
        map.put("id", id);
        map.put("name", name);
        map.put("expression", expression);
        map.put("message", message);
        map.put("enabled", enabled);
        map.put("level", level);
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
