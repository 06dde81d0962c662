// Stand-in for hbp's entity templates: the template entities a history-model entity inherits from (their metadata ships beside this stand-in).
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    /** No history template: an ordinary entity. */
    COMMON_TPL("hbp_common_tpl"),
    /** History with effective-date time segments. */
    TIME_HIS_TPL("hbp_timehis_tpl"),
    /** History by versions, without time segments. */
    NON_TIME_HIS_TPL("hbp_nontimehis_tpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    /** The number of the template entity. */
    public String getNumber() {
        return number;
    }

    /** The template with this entity number, or null. */
    public static EnumEntityTpl ofNumber(String number) {
        for (EnumEntityTpl tpl : values()) {
            if (tpl.number.equals(number)) {
                return tpl;
            }
        }
        return null;
    }
}
