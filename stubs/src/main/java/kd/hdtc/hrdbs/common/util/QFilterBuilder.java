// Stand-in for hrdbs' filter array builder.
package kd.hdtc.hrdbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder() {
    }

    public QFilterBuilder(QFilter filter) {
        append(filter);
    }

    public QFilterBuilder append(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder append(QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                append(filter);
            }
        }
        return this;
    }

    public QFilter[] build() {
        return filters.toArray(new QFilter[0]);
    }
}
