// Stand-in for the host's expression: parses a condition with Apache Commons JEXL, lists its variables, evaluates it on a record.
package kd.bos.entity.formula;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Syntax is JEXL: ==, !=, <, <=, >, >=, &&/and, ||/or, !/not, =~ (in list), string literals in quotes,
 * dotted paths into references (owner.number). Variables are the record's fields. A text that does not
 * parse (or is empty) is an error expression with no variables.
 */
public class BOSExpression {
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED)
            .strict(true)
            .silent(false)
            .safe(false)
            .cache(256)
            .create();

    private final String expr;
    private final JexlScript script;
    private final String errorMessage;
    private final Set<String> vars;

    public BOSExpression(String expr) {
        this.expr = expr;
        JexlScript parsed = null;
        String error = null;
        if (expr == null || expr.trim().isEmpty()) {
            error = "Expression is empty";
        } else {
            try {
                parsed = ENGINE.createScript(expr);
            } catch (JexlException e) {
                error = e.getMessage();
            }
        }
        this.script = parsed;
        this.errorMessage = error;
        Set<String> names = new LinkedHashSet<>();
        if (parsed != null) {
            for (List<String> path : parsed.getVariables()) {
                names.add(String.join(".", path));
            }
        }
        this.vars = Collections.unmodifiableSet(names);
    }

    public String getExpr() {
        return expr;
    }

    public boolean isError() {
        return script == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The field paths the expression reads, e.g. "age" and "owner.number". */
    public Set<String> getVars() {
        return vars;
    }

    /**
     * Evaluates the expression with the record's fields as variables (localised text as its current
     * value, references as records). Fails on an error expression or on a field the record lacks.
     */
    public Object evaluate(DynamicObject row) {
        if (script == null) {
            throw new IllegalStateException("Expression '" + expr + "' cannot be evaluated: " + errorMessage);
        }
        try {
            return script.execute(new RowContext(row));
        } catch (JexlException e) {
            throw new IllegalStateException("Expression '" + expr + "' failed on record " + row.getPkValue()
                    + " of '" + row.getDataEntityType().getName() + "': " + e.getMessage(), e);
        }
    }

    /** {@link #evaluate(DynamicObject)} as a condition: true only when the result is Boolean.TRUE. */
    public boolean test(DynamicObject row) {
        return Boolean.TRUE.equals(evaluate(row));
    }

    private static final class RowContext implements JexlContext {
        private final DynamicObject row;

        private RowContext(DynamicObject row) {
            this.row = row;
        }

        @Override
        public Object get(String name) {
            Object value = row.get(name);
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
        }

        @Override
        public void set(String name, Object value) {
            throw new UnsupportedOperationException("A condition expression may not assign '" + name + "'");
        }

        @Override
        public boolean has(String name) {
            return row.containsProperty(name) || isRefId(name);
        }

        private boolean isRefId(String name) {
            return name.endsWith("_id") && row.containsProperty(name.substring(0, name.length() - 3));
        }
    }
}
