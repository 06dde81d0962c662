// Stand-in for hrdbs' shared filter constants.
package kd.hdtc.hrdbs.common.constants;

import kd.bos.orm.query.QFilter;

public class QFilterConstants {
    public static final QFilter Q_ENABLE = new QFilter("enable", "=", "1");

    private QFilterConstants() {
    }
}
