// Stand-in for hbp's HR app helper: the ids of the apps of the HR cloud (bos_devportal_bizapp rows with bizcloud "HR").
package kd.hr.hbp.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRAppServiceHelper {
    /** Number of the HR cloud in the stand-in. */
    public static final String HR_CLOUD = "HR";

    private HRAppServiceHelper() {
    }

    public static Set<String> getAllHRAppIds() {
        return Stream.of(BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                new QFilter("bizcloud", "=", HR_CLOUD).toArray())).map(app -> app.getString("id")).collect(Collectors.toSet());
    }
}
